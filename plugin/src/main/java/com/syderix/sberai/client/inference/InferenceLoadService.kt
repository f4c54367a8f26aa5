package com.syderix.sberai.client.inference

import com.syderix.sberai.client.inference.model.InferenceLoadResponse

/** Fetches the server-side inference load snapshot. */
interface InferenceLoadService {
    /**
     * An empty metrics list means no load data was obtained.
     */
    fun fetchModelLoad(): InferenceLoadResponse
}
