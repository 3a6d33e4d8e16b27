package com.obvoria.kpbtusbprintserver

fun hex(bytes: ByteArray): String = bytes.joinToString(" ") { "%02X".format(it) }
