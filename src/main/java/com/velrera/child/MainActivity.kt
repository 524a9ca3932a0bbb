package com.velrera.child

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ChildRoot supplies the whole screen; content is set on every creation.
        setContent { ChildRoot() }
    }
}
