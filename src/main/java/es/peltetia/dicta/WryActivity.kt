package es.peltetia.dicta

import android.os.Bundle

/** Clave del extra con el id de la actividad. */
private const val ACTIVITY_ID_KEY = "__wryActivityId"

/** El id de actividad guardado en el bundle (null si no lo hay). */
internal fun Bundle?.activityId(): Int? = this?.takeIf { it.containsKey(ACTIVITY_ID_KEY) }?.getInt(ACTIVITY_ID_KEY)
