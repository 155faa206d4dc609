/*
 * Tracks pending asynchronous results as tasks keyed by id. create() stores a Task in the
 * manager's map, and callers attach Observers to it. The first setResult stores the outcome,
 * delivers it to every registered observer and drops the task from the map, so find() returns null
 * afterwards. An Exception given as the result goes to error, anything else to success. stop()
 * empties the map without notifying anyone.
 */
package app.core

import java.util.concurrent.atomic.AtomicLong

class TaskManager private constructor() {

    companion object{
        val instance:TaskManager by lazy { TaskManager() }
        // Ids count up from the start time, so tasks made within one millisecond differ.
        private val lastId = AtomicLong(System.currentTimeMillis())
    }

    interface Observer {
        fun success(result: Any?)
        fun error(e: Exception)
    }

    class Task(
        val id: Long = lastId.incrementAndGet(),
        private val manager: TaskManager,
    ){
        private val observers: MutableList<Observer> by lazy { mutableListOf<Observer>() }
        /**
         * A sentinel rather than null marks "no result yet", because null is a legal result of
         * setResult().
         */
        private var result: Any? = RESULT_UNSET

        /**
         * Runs with the task lock held. An observer that throws is skipped silently so the rest
         * still receive the result.
         */
        private fun dispatch(targets: List<Observer> = observers) {
            if (result === RESULT_UNSET) {
                return
            }
            val r = result
            targets.forEach {
                try {
                    if (r is Exception) {
                        it.error(r)
                    } else {
                        it.success(r)
                    }
                } catch (e: Exception) {
                }
            }
        }

        fun register(ob: Observer) {
            synchronized(this){
                observers.add(ob)
                // With a result already set, ob receives it at once; the others have had it.
                dispatch(listOf(ob))
            }
        }

        fun unRegister(ob: Observer) {
            synchronized(this){
                observers.remove(ob)
            }
        }

        fun setResult(r: Any? = null) {
            synchronized(this) {
                // Only the first result counts; later calls return without dispatching.
                if (result !== RESULT_UNSET) {
                    return
                }
                result = r
                dispatch()
                manager.remove(id)
            }
        }
    }

    private fun remove(jobId: Long) {
        synchronized(this@TaskManager){
            this.bag.remove(jobId)
        }
    }

    fun start() {
    }

    fun stop() {
        synchronized(this) {
            this.bag.clear()
        }
    }

    private val bag = mutableMapOf<Long, Task>()

    fun create(): Task {
        synchronized(this) {
            return Task(manager = this).also {
                this.bag[it.id] = it
            }
        }
    }

    fun find(id: Long): Task? {
        synchronized(this) {
            return bag.get(id)
        }
    }

    // Marks a task whose result has not been set yet
    private object RESULT_UNSET
}
