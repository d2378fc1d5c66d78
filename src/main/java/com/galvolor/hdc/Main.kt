package com.galvolor.hdc

/**
 * All user-facing literals in these files go through this before display.
 */
fun String.hc() : String
{
    return ZhString.LS(this)
}
