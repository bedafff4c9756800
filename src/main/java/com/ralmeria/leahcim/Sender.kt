/*
 * Fixed set of three sender kinds: USER, ASSISTANT and SYSTEM.
 */
package com.ralmeria.leahcim

enum class Sender { USER, ASSISTANT, SYSTEM }
