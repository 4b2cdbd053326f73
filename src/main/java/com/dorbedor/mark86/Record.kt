/*
 * Holds one graded exam record and converts it to and from an org.json JSONObject using the keys
 * examId, sid, answers, score, full, wrong and ts, so the output of toJson can be read back by
 * from.
 */
package com.dorbedor.mark86

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** 考试记录 */
class Record(
    val examId: Long,
    val sid: String,
    val answers: List<String>,
    val score: Double,
    val full: Double,
    val wrong: List<Int>,
    val ts: Long
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val o = JSONObject()
        o.put("examId", examId)
        o.put("sid", sid)
        // The answers and wrong lists become JSON arrays that keep list order, which from relies
        // on when it rebuilds the lists by index.
        o.put("answers", JSONArray(answers))
        o.put("score", score)
        o.put("full", full)
        o.put("wrong", JSONArray(wrong))
        o.put("ts", ts)
        return o
    }

    companion object {
        @Throws(JSONException::class)
        fun from(o: JSONObject): Record {
            val ans = ArrayList<String>()
            // optJSONArray gives null for a missing key, so an absent answers or wrong array
            // yields an empty list rather than an error.
            val aa = o.optJSONArray("answers")
            if (aa != null) for (i in 0 until aa.length()) ans.add(aa.getString(i))
            val wr = ArrayList<Int>()
            val wa = o.optJSONArray("wrong")
            if (wa != null) for (i in 0 until wa.length()) wr.add(wa.getInt(i))
            // Missing scalar keys fall back to defaults: optLong gives 0 for examId and ts, and
            // score and full default to 0.0 explicitly.
            return Record(
                o.optLong("examId"), o.optString("sid"), ans,
                o.optDouble("score", 0.0), o.optDouble("full", 0.0), wr, o.optLong("ts")
            )
        }
    }
}
