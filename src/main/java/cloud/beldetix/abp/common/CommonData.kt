/*
 * Holds one common data entry; toString returns only the name, so string conversion shows just
 * that.
 */
package cloud.beldetix.abp.common

data class CommonData(var name: String, var value: String, var parentId: String?,
                      var color: String?, var category: String?, var sort: Int, var description: String?,
                      var code: String?, var id: String) {

    override fun toString(): String {
        return name
    }
}
