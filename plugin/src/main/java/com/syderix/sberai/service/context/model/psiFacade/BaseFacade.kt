/*
 * Contract shared by the PSI wrappers: a display name and the element's full source text.
 */
package com.syderix.sberai.service.context.model.psiFacade

interface BaseFacade {

    fun getName(): String
    fun getFullText(): String

}
