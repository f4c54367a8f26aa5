/*
 * Wraps a models listing as an object type tag plus the model entries under "data".
 */
package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

data class ModelsResponse(

    @get:JsonProperty("object")
    val `object`: Object,

    @get:JsonProperty("data")
    val data: List<ModelsResponseDataInner>,
) {

    /**
     * LIST is the only constant, and its JSON name is "list".
     */
    enum class Object(val value: String){

        @JsonProperty("list")
        LIST("list");

    }

}
