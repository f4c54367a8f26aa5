package com.syderix.sberai.service.context.model.psiFacade

// A source file's signature view: its name, import lists and top-level classes.
data class FileFacade(
    val name: String,
    val imports: List<String>,
    val classes: List<ClassFacade>
)
