/*
 * Reads and writes a named field by reflection, opening access first; getDeclaredField only finds
 * fields declared on the instance's own runtime class, not inherited ones.
 */
package sdk.helper

object ReflectFieldAccessor {

    fun get(instance: Any, field: String): Any? {
        val field = instance::class.java.getDeclaredField(field)
        field.isAccessible = true
        return field.get(instance)
    }

    fun set(instance: Any, field: String, value: Any?) {
        val fieldObj = instance::class.java.getDeclaredField(field)
        fieldObj.isAccessible = true
        fieldObj.set(instance, value)
    }
}
