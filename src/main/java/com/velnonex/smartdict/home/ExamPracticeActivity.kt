package com.velnonex.smartdict.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.velnonex.smartdict.R

/**
 * The exam practice page, opened from the home tab's exam button. Nothing in the code or the server
 * says what it holds, so it is a placeholder page that shows its title, like the app's other
 * placeholder pages.
 */
class ExamPracticeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.home_exam_title)
        setContentView(
            TextView(this).apply {
                text = getString(R.string.home_exam_title)
                // These values are raw pixels, not dp.
                setPadding(48, 48, 48, 48)
            }
        )
    }

    companion object {
        fun newIntent(context: Context): Intent = Intent(context, ExamPracticeActivity::class.java)
    }
}
