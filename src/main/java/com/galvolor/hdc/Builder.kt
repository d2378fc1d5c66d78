/*
 * Builds a non-cancelable alert dialog whose body is the inflated progress_view layout. It returns
 * the builder together with that view, so the caller can create the dialog and still look up views
 * inside it, such as its cancel button.
 */
package com.galvolor.hdc

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class Builder {
    companion object {
        @SuppressLint("InflateParams")
        fun progressBarDialog(activity: AppCompatActivity): Pair<AlertDialog.Builder, View> {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle("下載中...".hc())
            val view = LayoutInflater.from(activity.applicationContext).inflate(R.layout.progress_view, null)
            builder.setView(view)
            builder.setCancelable(false)
            return Pair(builder, view)
        }
    }
}
