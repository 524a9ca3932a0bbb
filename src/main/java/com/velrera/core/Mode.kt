package com.velrera.core

enum class Mode {
    BLOCKLIST, ALLOWLIST;

    companion object {
        /** An unknown name reads as BLOCKLIST. */
        fun from(name: String?): Mode = entries.firstOrNull { it.name == name } ?: BLOCKLIST
    }
}
