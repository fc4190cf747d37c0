/*
 * A dialog that shows either a web page loaded from a URL or an HTML string, together with a title
 * and a close button. showFromUrl and showContent are called on any instance and each builds a new
 * instance. They store url, title and content in that instance's arguments through the private
 * setters, then show it under the tag WebViewDialog. onCreateView reads those values back through
 * the getter properties. onCreate sets the theme before the dialog is built, onCreateDialog
 * removes the window title bar, and onActivityCreated sets the window animations once the dialog
 * exists.
 */
package com.obvitra.common.fragments

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.obvitra.R

class WebDialogFragment : DialogFragment() {

    // Kept in the arguments, so they come back when the framework rebuilds the dialog.
    private val url: String? get() = arguments?.getString("url")
    private val content: String? get() = arguments?.getString("content")
    private val title: String? get() = arguments?.getString("title")

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The dialog and its window exist by this point, so the animation style can be applied
        // here.
        dialog?.window?.attributes?.windowAnimations = R.style.SD_DialogAnimation
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be set here because onCreate runs before onCreateDialog builds the
        // dialog.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.SD_WebDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_web_dialog, container, false)
        // A url takes precedence over content when both are set. If neither is set, the web view
        // stays blank.
        if (url != null) {
            // Setting a WebViewClient keeps link navigation inside this WebView.
            rootView?.findViewById<WebView>(R.id.web_view)?.webViewClient = WebViewClient()
            rootView?.findViewById<WebView>(R.id.web_view)?.loadUrl(url!!)
        } else if (content != null) {
            // The base URL and history URL are null, and a null MIME type lets WebView fall back
            // to text/html.
            rootView.findViewById<WebView>(R.id.web_view).loadDataWithBaseURL(
                null,
                content!!,
                null,
                "UTF-8",
                null
            )
        }
        // The background color is set in every case, including when the view is blank.
        rootView?.findViewById<WebView>(R.id.web_view)?.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.primary_bg, null))
        rootView?.findViewById<TextView>(R.id.title)?.text = title
        rootView?.findViewById<Button>(R.id.close)?.setOnClickListener { closeDialog() }

        return rootView
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
    }

    private fun closeDialog() {
        dismiss()
    }

    private fun setUrl(url: String?) {
        // The existing bundle is reused, so each setter adds its key without dropping the keys
        // already stored.
        arguments = (arguments ?: Bundle()).apply { putString("url", url) }
    }

    private fun setTitle(title: String?) {
        arguments = (arguments ?: Bundle()).apply { putString("title", title) }
    }

    private fun setContent(title: String? = null, content: String) {
        setTitle(title)
        // The HTML is wrapped in a white font tag, so "Hi" is stored as <font
        // color='white'>Hi</font>.
        arguments = (arguments ?: Bundle()).apply { putString("content", "<font color='white'>$content</font>") }
    }

    fun showFromUrl(fragManager: FragmentManager, url: String, title: String? = null) {
        val fragment = newInstance()
        fragment.setTitle(title)
        fragment.setUrl(url)
        fragment.show(fragManager, "WebViewDialog")
    }

    /**
     * When content is null, no dialog is created or shown.
     */
    fun showContent(fragManager: FragmentManager, title: String? = null, content: String?) {
        content?.let {
            val fragment = newInstance()
            fragment.setContent(title, content)
            fragment.enterTransition = android.R.transition.slide_bottom
            Log.println(Log.DEBUG, "fragManager", fragManager.toString())
            fragment.show(fragManager, "WebViewDialog")
        }
    }

    companion object {
        fun newInstance(): WebDialogFragment {
            return WebDialogFragment()
        }
    }
}
