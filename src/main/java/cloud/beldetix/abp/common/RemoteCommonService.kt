/*
 * Fetches the common data entries of a category from the remote API, requesting pages until
 * totalCount is covered, and caches results by category and by category plus value. A lookup by
 * value reuses the category fetch and returns the first entry with that value. A message on the
 * bound RabbitMQ queue empties both caches, so later calls fetch again.
 */
package cloud.beldetix.abp.common

import cloud.beldetix.abp.remote.HttpClient
import org.slf4j.LoggerFactory
import org.springframework.amqp.rabbit.annotation.Exchange
import org.springframework.amqp.rabbit.annotation.Queue
import org.springframework.amqp.rabbit.annotation.QueueBinding
import org.springframework.amqp.rabbit.annotation.RabbitListener
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.cache.CacheManager
import org.springframework.cache.annotation.Cacheable
import org.springframework.stereotype.Repository
import retrofit2.HttpException

@Repository
class RemoteCommonService(httpClient: HttpClient) {

    companion object {

        private const val CACHE_NAME_COMMON_VALUE = "common-data-by-value"
        private const val CACHE_NAME_COMMON_CATEGORY = "common-data-by-category"
    }

    private val logger = LoggerFactory.getLogger(RemoteCommonService::class.java)

    private val remoteCommonApi = httpClient.create(RemoteCommonApi::class.java)

    @Autowired
    private lateinit var cacheManager: CacheManager

    /**
     * Empty lists are not cached, so a category with no entries is requested again on each call; a
     * failed page throws HttpException and nothing is cached.
     */
    @Cacheable(value = [CACHE_NAME_COMMON_CATEGORY], unless = "#result.size <= 0")
    fun getCommonData(category: String): List<CommonData> {
        val maxResultCount = 100L

        val payload = CommonDataPayload(0, maxResultCount, category)
        var call = remoteCommonApi.getCommonData(payload)
        var response = call.execute()
        if (!response.isSuccessful) {
            throw HttpException(response)
        }
        val pagedList = response.body()!!
        val itemsList = mutableListOf<CommonData>()
        itemsList.addAll(pagedList.items)

        // The first request covered skip 0; with totalCount 250 and page size 100, i takes 100 and
        // 200, and a totalCount under 100 makes no further request.
        for (i in maxResultCount..pagedList.totalCount step maxResultCount) {
            call = remoteCommonApi.getCommonData(payload.copy(skipCount = i))
            response = call.execute()
            if (!response.isSuccessful) {
                throw HttpException(response)
            }
            itemsList.addAll(response.body()!!.items)
        }

        return itemsList
    }

    /**
     * A null result, meaning no entry in the category has this value, is not cached.
     */
    @Cacheable(value = [CACHE_NAME_COMMON_VALUE], unless = "#result == null")
    fun getCommonDataByValue(category: String, value: String): CommonData? {
        val data = getCommonData(category)
        return data.find { it.value == value }
    }

    @RabbitListener(bindings = [QueueBinding(value = Queue("xh_tenants_common_01"),
            exchange = Exchange(value = "xh_tenants_eventbus"),
            key = ["Hd.Common.Abstractions.Dictionaries.DictionaryData"])])
    fun onCommonDataChanged(value: String) {
        // Both caches are cleared in full because any change may alter entries under any category
        // or value key.
        cacheManager.getCache(CACHE_NAME_COMMON_VALUE)?.clear()
        cacheManager.getCache(CACHE_NAME_COMMON_CATEGORY)?.clear()
    }
}
