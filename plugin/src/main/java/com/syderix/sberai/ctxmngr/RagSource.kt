package com.syderix.sberai.ctxmngr

/**
 * Holder for ragSource types.
 *
 */
enum class RagSource(val id: String) {
    /**
     * SnippetService puts PSI snippets ahead of BM25 ones.
     */
    PSI("local_psi"),
    BM25("local_bm25")
    ;
}
