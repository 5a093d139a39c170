package com.renveza.appvoice.engine

import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * One embeddings call. Vectors come back normalized to unit length, so comparing them is a plain
 * dot product. Dimensions are cut to 256 in the request.
 */
internal class OpenAiClientEmbedClosure2(
    private val texts: List<String>,
    private val apiKey: String,
) : suspend (CoroutineScope) -> List<FloatArray> {

    /**
     * The whole text list goes in one request. The result has one vector per returned item, each
     * of length 256 unless the service answers otherwise.
     */
    override suspend fun invoke(scope: CoroutineScope): List<FloatArray> {
        val body = JSONObject()
            .put("model", "text-embedding-3-small")
            .put("dimensions", 256)
            .put("input", JSONArray(texts))
        val req = Request.Builder()
            .url("${Engine.openAiUrl}/embeddings")
            .header("Authorization", "Bearer $apiKey")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        OpenAiClient.http.newCall(req).execute().use { resp ->
            val data = JSONObject(OpenAiClient.bodyOrThrow(resp)).getJSONArray("data")
            // Sorted by index so the vectors follow the order of the texts.
            return buildList {
                // The items are copied into a list so they can be sorted by "index". A missing
                // index counts as 0.
                for (i in 0 until data.length()) add(data.getJSONObject(i))
            }.sortedBy { it.optInt("index") }
                .map { item ->
                    val arr = item.getJSONArray("embedding")
                    val vec = FloatArray(arr.length()) { arr.getDouble(it).toFloat() }
                    // Dividing by the Euclidean norm gives unit length, so cosine similarity
                    // becomes a dot product. For example, [3,4] has norm 5 and becomes [0.6,0.8].
                    // An all-zero vector uses a norm of 1 so there is no division by zero, and it
                    // stays zero.
                    val norm = sqrt(vec.fold(0f) { acc, x -> acc + x * x }).takeIf { it > 0f } ?: 1f
                    FloatArray(vec.size) { vec[it] / norm }
                }
        }
    }
}
