// Stand-in for the IntelliJ Platform: coverage data of classes and their lines.
package com.intellij.rt.coverage.data

class ProjectData {
    fun getClassData(name: String): ClassData? = null
}

class ClassData(val name: String) {
    var lines: Array<Any?>? = null
}

class BranchData(val totalBranches: Int, val coveredBranches: Int)

class LineData(val lineNumber: Int) {
    var status: Int = 0
    var branchData: BranchData? = null
}
