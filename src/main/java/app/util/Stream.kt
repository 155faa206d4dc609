/*
 * Copies an input stream into a file, replacing its contents. The stream is left open for the
 * caller.
 */
package app.util

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/**
 * 将输入流写到本地文件
 * @param output 输出文件
 */
fun InputStream.write(output: File) {

    if (!output.exists()) {
        output.createNewFile()
    }

    FileOutputStream(output).use {
        copyTo(it)
        it.flush()
    }
}
