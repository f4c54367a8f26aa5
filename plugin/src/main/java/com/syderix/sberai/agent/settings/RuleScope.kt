package com.syderix.sberai.agent.settings

/**
 * Which pattern store a new auto-approve rule is written into: the project one or the session one.
 */
enum class RuleScope {
    /**
     * sink() treats anything but SESSION as project, and toggled() assumes exactly two values.
     */
    PROJECT,
    SESSION;

    /** The pattern sink a rule with this scope is written to. */
    fun sink(projectSink: AutoApproveSink, sessionSink: AutoApproveSink): AutoApproveSink =
        if (this == SESSION) sessionSink else projectSink

    /** The other scope. */
    fun toggled(): RuleScope = if (this == PROJECT) SESSION else PROJECT
}
