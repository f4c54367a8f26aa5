package com.syderix.sberai.agent

import com.syderix.sberai.widget.toolWindow.agent.component.diff.DiffInfo

/**
 * Состояние чат панели.
 *
 * @property chatState Состояние остальных компонентов чат панели
 * @property isRequestInProgress Индикатор выполнения запроса к агенту
 * @property isCompacting Индикатор выполнения компактизации
 * @property xTargetHeader Значение заголовка X-Target текущего запроса
 * @property diffInfo Информация об изменениях
 */
data class StoreState(
    val chatState: AgentChatState = AgentChatState(),
    val isRequestInProgress: Boolean = false,
    val isCompacting: Boolean = false,
    val xTargetHeader: String? = null,
    val diffInfo: DiffInfo? = null
)
