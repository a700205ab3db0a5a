package com.veltero.example

/** Calls as the example does; the list gets what the call settles with, when it settles. */
fun Host.settled(module: String, function: String, vararg args: Any?): List<Any?> =
  mutableListOf<Any?>().also { settled -> call(module, function, args.toList()) { settled += it } }
