package com.prirorel.ocl.ui

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.commit

/**
 * The library's start: hosts [OCLFragment] with this activity's intent extras (input_json) as its
 * arguments. In DEPENDENCY_MODE the fragment's result bundle (output_json) becomes this activity's
 * result; in INTENT_MODE the fragment sets the result and finishes by itself.
 */
class OCLActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportFragmentManager.setFragmentResultListener(OCLFragment.SUBMIT_REQUEST_KEY, this) { _, result ->
            setResult(RESULT_OK, Intent().putExtras(result))
            finish()
        }
        if (savedInstanceState == null) {
            supportFragmentManager.commit {
                add(android.R.id.content, OCLFragment::class.java, intent.extras)
            }
        }
    }
}
