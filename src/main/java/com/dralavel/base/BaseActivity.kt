/*
 * Common AppCompat base class for the app's activities; it adds nothing itself.
 */
package com.dralavel.base

import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity()
