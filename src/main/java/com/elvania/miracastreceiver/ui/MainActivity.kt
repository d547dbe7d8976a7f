package com.elvania.miracastreceiver.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.elvania.miracastreceiver.databinding.ActivityMainBinding

/** SKELETON: filled by the idle screen issue. */
class MainActivity : AppCompatActivity(), Panels.Host {

    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }

    override fun rename(onDone: () -> Unit) {}
    override fun stopReceiver() {}
    override fun backgroundsChanged() {}
}
