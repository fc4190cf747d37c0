/*
 * Shows CMS HTML content for a title. It opens a wait dialog and requests the encoded title on the
 * io scheduler. On the main thread it then dismisses the dialog and shows the title and body in a
 * WebDialogFragment, or shows an error tip.
 */
package com.obvitra.cms.api

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.kongzue.dialog.v2.TipDialog
import com.kongzue.dialog.v2.WaitDialog
import com.obvitra.common.fragments.WebDialogFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.net.URLEncoder

class CmsUtils {
    companion object{

        fun showCMS(title: String,activity: FragmentActivity?,context: Context?) {
            WaitDialog.show(activity, "Loading")

            val cmsApi = CmsApiClient.getInstance()

            // Encoding is needed because the query is marked encoded, so "Terms & Privacy" is sent
            // as "Terms+%26+Privacy".
            cmsApi.getCmsContent(
                URLEncoder.encode(title, "utf-8")
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    println("result0234i: "+result)

                    WaitDialog.dismiss()

                    var webDialogFragment = WebDialogFragment()
                    // When body is absent, a null value is passed as the content.
                    webDialogFragment.showContent(
                        activity!!.supportFragmentManager,
                        result.title,
                        result.body?.value
                    )
                }, {
                    // A title the CMS doesn't have gives no data to read.
                    WaitDialog.dismiss()
                    TipDialog.show(activity, "Unable to load", 1, 1)
                })
        }
    }
}
