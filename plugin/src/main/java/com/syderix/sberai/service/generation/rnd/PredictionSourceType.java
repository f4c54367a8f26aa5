/*
 * Enumerates three prediction source kinds, with no fields or methods.
 */
package com.syderix.sberai.service.generation.rnd;

public enum PredictionSourceType {
    TELLAVAN,
    TABNINE,
    OTHER
}
