/*
 * Shows one page of app content in a WebView or a RecyclerView, chosen by extras on the starting
 * intent. onCreate binds the action bar, navigation buttons, WebView and list, and then
 * loadContent does one of two things: it loads an http(s) link directly, or it launches a
 * coroutine that fetches content on the IO dispatcher. Policy, personal and FAQ responses are
 * rewritten into styled HTML by loadContentFromGraphCms, and promotions by buildPromotionHtml.
 * Guides are parsed into ContentBlock lists for the adapter. The WebView clients keep the progress
 * bar, back/forward buttons and title in step with navigation and decide which links leave the
 * WebView, while the coroutine scope lives until onDestroy cancels it.
 */
package jp.telrolix.vplayer.free

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.treasuredata.android.TreasureData

import java.net.URISyntaxException
import java.util.Locale

import jp.telrolix.vplayer.free.Control.GAHelper
import jp.telrolix.vplayer.free.Interface.ContentBlock
import jp.telrolix.vplayer.free.Interface.RichTextPart
import jp.telrolix.vplayer.free.UI.CampaignDetail.CampaignAdapter
import jp.telrolix.vplayer.free.response.GuidesResponse
import jp.telrolix.vplayer.free.response.PromotionDataResponse
import jp.telrolix.vplayer.free.response.PromotionItem
import jp.telrolix.vplayer.free.response.RawContent
import jp.telrolix.vplayer.free.response.RawContentNode
import jp.telrolix.vplayer.free.response.SettingFaqResponse
import jp.telrolix.vplayer.free.response.SettingPersonalResponse
import jp.telrolix.vplayer.free.response.SettingPolicyResponse
import jp.telrolix.vplayer.free.retrofit.ApiService
import jp.telrolix.vplayer.free.retrofit.RetrofitProvider

import kotlin.math.abs

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import retrofit2.Response

class BrowserActivity : BaseActivity() {

    /**
     * Extra keys read in loadContent and setupActionBar, plus HTML templates. The static accessors
     * hand the private fields and suspend loaders of a given instance to callers outside the
     * class.
     */
    companion object {
        const val EXTRA_LINK_WEB = "ARG_LINK_WEB"
        const val EXTRA_TITLE = "ARG_TITLE"
        const val EXTRA_CONTENT_TYPE = "CONTENT_TYPE"

        /**
         * The single %s slot receives the promotion body. buildPromotionHtml then rewrites tags
         * inside the filled document, so anything it replaces must occur either in the body or in
         * this wrapper.
         */
        const val HTML_TEMPLATE = "<html><head></head><body>%s</body></html>"

        /**
         * Pixel strings spliced into CSS. PADDING_LARGE and PADDING_XLARGE serve as the promotion
         * h1 font size for tablet and phone respectively.
         */
        const val PADDING_SMALL = "20px"
        const val PADDING_MEDIUM = "30px"
        const val PADDING_LARGE = "40px"
        const val PADDING_XLARGE = "50px"

        fun getActivityApiService(activity: BrowserActivity): ApiService? = activity.apiService

        /**
         * Forwards to the private loadContentFromGraphCms, so the caller supplies both the request
         * function and the query string passed to it.
         */
        suspend fun <T> delegateLoadContent(activity: BrowserActivity, apiCall: suspend (String) -> Response<T>?, query: String): String? =
            activity.loadContentFromGraphCms(apiCall, query)

        suspend fun delegateLoadGuide(activity: BrowserActivity): List<ContentBlock> = activity.loadGuideFromGraphCms()

        /**
         * Each of these returns null until the matching setup method in onCreate, or loadContent
         * for the title, has assigned the field.
         */
        fun getProgressView(activity: BrowserActivity): View? = activity.progressBar
        fun getContentView(activity: BrowserActivity): View? = activity.contentView
        fun getCampaignAdapter(activity: BrowserActivity): CampaignAdapter? = activity.campaignAdapter
        fun getPageTitle(activity: BrowserActivity): String? = activity.pageTitle
        fun getRecyclerView(activity: BrowserActivity): RecyclerView? = activity.recyclerView
        fun getWebView(activity: BrowserActivity): WebView? = activity.webView

        /**
         * Three %s slots in order: extra head markup (the FAQ scroll script), extra CSS rules
         * appended after the fixed list and table rules, and then the page body.
         */
        const val STYLE_TEMPLATE = """<html><head>%s<style>li {padding-top: 20px; padding-bottom: 20px;} .heading-titleArea.pagettl{ border-bottom: 4px solid #ccc; padding-bottom: 0px; margin-top: 40px; padding-left: 40px; padding-right: 40px; margin-bottom: 20px; } .contractListArea {list-style: none;} .contractListArea table{table-layout: fixed; table-layout: fixed;} %s body {padding-right: 20px;} </style></head><body>%s</html>"""
    }

    private var webView: WebView? = null
    private var backButton: ImageView? = null
    private var forwardButton: ImageView? = null
    private var linkUrl: String? = null
    private var pageTitle: String? = null
    private var progressBar: ProgressBar? = null
    private var contentView: View? = null
    /** Content type from the intent (use_policy, personal_policy, faq, use_guide, promotion). */
    private var contentType: String? = null

    private var campaignAdapter: CampaignAdapter? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Set by loadPromotionFromGraphCms once a promotion is fetched. onConfigurationChanged adjusts
     * the WebView margins only when it is non-null.
     */
    private var promotionItem: PromotionItem? = null
    /**
     * Main-thread scope for the loads in loadContent. onDestroy cancels it so pending loads stop
     * before the WebView is destroyed.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /** Retrofit service, created on first use; null when no Retrofit instance is available. */
    private val apiService: ApiService? by lazy { RetrofitProvider.getRetrofit(this@BrowserActivity)?.create(ApiService::class.java) }
    /**
     * The title's layout params must be RelativeLayout.LayoutParams, or the cast throws. RIGHT_OF
     * anchors the title to the btn_left view so it starts after the back button.
     */
    private fun alignTitleAfterLeftButton(titleView: TextView) {
        val lp = titleView.layoutParams as RelativeLayout.LayoutParams

        // Place the title to the right of the left button
        lp.addRule(RelativeLayout.RIGHT_OF, ResourceIds.IdRes.btn_left)
        titleView.layoutParams = lp
    }


    /**
     * Reads all three extras and picks a loader by content type. Each network branch runs in scope
     * on the main thread and switches to Dispatchers.IO only for the fetch, then updates views
     * back on main. A null result leaves the WebView blank.
     */
    private fun loadContent() {
        linkUrl = intent.getStringExtra(EXTRA_LINK_WEB)
        pageTitle = intent.getStringExtra(EXTRA_TITLE)
        contentType = intent.getStringExtra(EXTRA_CONTENT_TYPE)

        when (contentType) {
            "personal_policy"  -> scope.launch {
                val html = withContext(Dispatchers.IO) {
                    personalQueryLambda(this@BrowserActivity)
                }
                recyclerView?.visibility = View.GONE
                html?.let {
                    webView?.loadDataWithBaseURL("https://www.portal.example", it, "text/html", "UTF-8", null)
                }
            }
            "use_policy"  -> scope.launch {
                val html = withContext(Dispatchers.IO) {
                    policyQueryLambda(this@BrowserActivity)
                }
                recyclerView?.visibility = View.GONE
                html?.let {
                    webView?.loadDataWithBaseURL("https://www.portal.example", it, "text/html", "UTF-8", null)
                }
            }
            "use_guide"  -> scope.launch {
                // Guide content is shown as native blocks in the RecyclerView rather than as HTML,
                // and this branch loads nothing into the WebView.
                val blocks = withContext(Dispatchers.IO) {
                    catalogLoadLambda(this@BrowserActivity)
                }
                showCatalogLambda(this@BrowserActivity, blocks)
                withContext(Dispatchers.Main) {
                    recyclerView?.visibility = View.VISIBLE
                }
                applyContentPadding()
            }
            "faq"  -> scope.launch {
                val html = withContext(Dispatchers.IO) {
                    faqQueryLambda(this@BrowserActivity)
                }
                recyclerView?.visibility = View.GONE
                html?.let {
                    webView?.loadDataWithBaseURL("https://www.portal.example", it, "text/html", "UTF-8", null)
                }
            }
            "promotion" -> scope.launch {
                val html = withContext(Dispatchers.IO) {
                    // The query argument is an empty string, handed unchanged to
                    // promotionFetchLambda. The loader also stores promotionItem as a side effect.
                    loadPromotionFromGraphCms({ promotionFetchLambda(this@BrowserActivity, it) }, "")
                }
                showPromotionLambda(this@BrowserActivity, html)
            }
            else             -> {
                linkUrl?.let { url ->
                    if (isHttpUrl(url)) {
                        webView?.loadUrl(url)
                        recyclerView?.visibility = View.GONE
                        contentView?.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Builds the promotion page by filling HTML_TEMPLATE with the item body and then running a
     * chain of plain string replacements. Sizes depend on isTablet, and the date-row padding also
     * depends on landscape orientation at the time of the call. onConfigurationChanged does not
     * rebuild this HTML, so a rotation keeps the values chosen here.
     */
    private fun buildPromotionHtml(promotionItem: PromotionItem): String {
        val h2Padding = if(isTablet()) PADDING_LARGE else PADDING_XLARGE

        val pTopSpan : String = if(isTablet()) "22px" else "25px"
        val pPadding : String  = if(isTablet()) "25px" else "30px"

        val h2Font : String   = if(isTablet())  "35px"  else "45px"
        // Example: a tablet in landscape gives 200px left padding on the tag/date row, paragraphs
        // and lists. A phone in either orientation gives 20px.
        val padLeftdate : String = if(isTablet() && resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "200px" else "20px"
        val padRightdate : String = if(isTablet() ) "0px" else "20px"
        val padRightdateHalf : String = if(isTablet() && resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "200px" else "20px"
        // Header row with the tag and date, followed by the title. It begins with </style> because
        // it is substituted for the body's </style>, so a body without a style element gets no
        // header at all.
        val html = "</style><div style=\"display: flex; justify-content: space-between; width: 100%; padding-top: 40px; padding-left: $padLeftdate; padding-right: $padRightdate;\">" +
                "<span style=\"color: #C92D61; font-family:Hiragino Sans; font-size:$pTopSpan;\">${promotionItem.tag}</span>" +
                "<span style=\"color: #A4A3A5; font-family:Hiragino Sans; font-size:$pTopSpan; padding-right: $padRightdateHalf;\">${promotionItem.date}</span>" +
                "</div><div class=\"style-thick mb16\"><h1 style=\"font-family:Hiragino Sans; font-size:$h2Padding; padding-left: 10px; padding-right: 10px;\">${promotionItem.title}</h1></div>"
        // The <style> swap prepends base body, li and ul rules, and the <ul>, <h2 and <p> openings
        // gain inline font and padding. Order matters in the border rewrites: top and right
        // borders are first stripped everywhere, then each left-border declaration expands to
        // left, top and right. For example, a rule with border-left and border-top ends with all
        // three sides, while one with only border-top loses it. The /privacy_setting link becomes
        // absolute on the base URL's host.
        return HTML_TEMPLATE.format(promotionItem.body)
            .replace("""<div class="sp-scroll">""","""<div style=margin-right:30px class="sp-scroll">""")
            .replace(""".external-table td {""",""".external-table td { font-size:$pTopSpan;""")
            .replace("""border-top: 1px solid #333;""","")
            .replace("""border-right: 1px solid #333;""","")
            .replace("""border-left: 1px solid #333;""", "border-left: 1px solid #333; border-top: 1px solid #333;border-right: 1px solid #333;")
            .replace("""</style>""", html)
            .replace("<ul>", "<ul class=\"mb32\">")
            .replace("<h2", "<h2 style=\"    font-family: 'Hiragino Sans', sans-serif; \n" +
                    "    font-size: $h2Font; \n" +
                    "    padding-left: 20px; \n" +
                    "    padding-top: 5px; \n" +
                    "    padding-bottom: 5px; \n" +
                    "    background-color: #fce47b;\n" +
                    "    border-top: 2px solid #fce47b;\n" +
                    "    border-bottom: 2px solid #fce47b;\n" +
                    "    outline: 5px solid white;\n" +
                    "    line-height: 2.0;\n" +
                    "    display: block; \n" +
                    "    color: #333;\"")
            .replace("mb16","mb16 { font-family:Hiragino Sans; font-size:$pPadding; padding-left: ${padLeftdate};")


            .replace("mb32\"","mb32\" style=\"font-family: 'Hiragino Sans'; font-size: $pPadding; padding-left: ${padLeftdate};\"")
            .replace("<style>","<style> body { color: #333333; } li {padding-top: 20px; padding-bottom: 20px;} ul { font-family:Hiragino Sans; font-size:$pPadding; list-style: none;}")
            .replace("<p>","<p style=\"font-family:Hiragino Sans; font-size:$pPadding; padding-left: ${padLeftdate};\">")
            .replace("""<a href="/privacy_setting"""" , """<a href="https://www.portal.example/privacy_setting"""")
    }

    /**
     * Fetches through the supplied call and keeps the first record's content for policy, personal
     * or FAQ responses. A null response, an unsuccessful one, any other body type or null content
     * all give null. Otherwise the content gets markup swaps and tablet or phone sizes and is
     * wrapped in STYLE_TEMPLATE.
     */
    private suspend fun <T> loadContentFromGraphCms(
        apiCall: suspend (String) -> Response<T>?,
        jsonQuery: String
    ): String? {
        try {

            val response = apiCall(jsonQuery)

            if (response != null && response.isSuccessful) {
                val content = when (val data = response.body()) {
                    is SettingPolicyResponse -> data.data.policies.firstOrNull()?.content
                    is SettingPersonalResponse -> data.data.personals.firstOrNull()?.content
                    is SettingFaqResponse -> {
                        // FAQ HTML loses its open/close toggle images, with or without the active
                        // class, before styling.
                        data.data.Faqs.firstOrNull()?.content
                            ?.replace("""<img class="faq-button(?: active)?" src=".*?" alt="(?:open|close)">""".toRegex(), "")
                    }
                    else -> null
                }

                // Tablet sizes are smaller throughout; for example, h1 is 30px on a tablet and
                // 50px on a phone. liUl inverts the test, giving .section-title 50px on phones and
                // 30px on tablets.
                val fontH1 : String = if(isTablet()) "30px"  else "50px"
                val fontH2 : String = if(isTablet()) "20px"  else "30px"
                val fontH3 : String = if(isTablet()) "20px"  else "30px"
                val fontTh : String = if(isTablet()) "20px"  else "30px"
                val fontTd : String = if(isTablet()) "20px"  else "30px"
                val fontA : String = if(isTablet()) "20px"  else "30px"
                val fontImg   : String  = if(isTablet()) "20px"  else "40px"
                val fontsec   : String  = if(isTablet()) "20px"  else "30px"
                val fontul   : String   = if(isTablet()) "20px"  else "30px"
                val liUl   : String   = if(!isTablet()) "50px"  else "30px"


                // CSS passed as the second STYLE_TEMPLATE argument. The dt::before and dd::before
                // rules prefix FAQ questions and answers with a red Q. and a blue A.
                val style = "h1 {font-size:$fontH1;} h2 {font-size:$fontH2;} " +
                        "h3 {font-size:$fontH3; font-weight: normal;} th {font-size:$fontTh;} " +
                        "td {font-size:$fontTd; vertical-align: top;} a {font-size:$fontA; overflow-wrap: break-word;} " +
                        "section {font-size:$fontsec; padding-left: 40px; padding-right: 40px;} " +
                        "ol {font-size:$fontsec; list-style: decimal;} " +
                        "nav li{margin-top:0px;} .question-list dt,.question-list dd {    " +
                        "display: flex;    align-items: flex-start;    line-height: 1.5;     " +
                        "margin: 0;    padding: 10px 0; }dt::before {    content: 'Q.';    " +
                        "font-size: ${if(isTablet()) "20px"  else "40px"};    font-weight: bold;    " +
                        "color: red;    margin-right: 10px;}" +
                        "dd::before {    content: 'A.';    font-size: ${if(isTablet()) "20px"  else "40px"};    " +
                        "font-weight: bold;    color: blue;    margin-right: 10px;}" +
                        ".question-list dt span,.question-list dd span {    margin: 0;    padding: 0;}" +
                        "ul {font-size:$fontul; list-style: decimal;} " +
                        ".faq-nav ul li { list-style-type: none;  color: #ff0000; " +
                        "margin-top:0px margin-top: 0; " +
                        "margin-bottom: 0;  padding-top: 10px;  " +
                        "padding-bottom: 10px; } " +
                        ".faqSectionListArea li {list-style-type: none; " +
                        "padding-top: 0; padding-bottom: 20px;}"+
                        ".section-title {font-family:Hiragino Sans; font-size:$liUl ; " +
                        "font-weight: bold; padding-top:0; color:#222 } "

                // Adjust image sizes and inline styles
                return content?.replace(
                    """<img src="/common/img/common/banner/appstore.png"""",
                    """<img style="width: ${if(isTablet()) "170px"  else "350px;"}" src="drawable://appstore""""
                )?.replace(
                    """<img src="/common/img/common/banner/googleplay.png"""",
                    """<img style="width: ${if(isTablet()) "170px"  else "350px;"}" src="drawable://googleplay""""
                )?.replace(
                    """<img src="/common/img/pc/module/banner/qr-appstore.png"""",
                    """<img style="display: none;" src="/common/img/pc/module/banner/qr-appstore.png""""
                )?.replace(
                    """<img src="/common/img/pc/module/banner/qr-googleplay.png"""",
                    """<img style="display: none;" src="/common/img/pc/module/banner/qr-googleplay.png""""
                )?.replace("""<span class="img-wrap">""", """<span style="display:flex;-webkit-box-pack:center;-ms-flex-pack:center;-webkit-justify-content:center;justify-content:center;-webkit-box-align:center;-ms-flex-align:center;-webkit-align-items:center;align-items:center" class="img-wrap">""")
                    ?.replace("""<span class="text-wrap">""", """<span style="display: block;margin-bottom: 10px" class="text-wrap">""")
                    ?.replace("""<span class="here">""", """<span style="display: block;color: #535458;font-size:$fontImg" class="here">""")
                    ?.replace("""<span class="caution">""", """<span style="display: block;color: #535458;font-size:$fontImg" class="caution">""")
                    ?.replace("""unit"> <a href=""", """unit"> <a style="text-decoration: none; -webkit-tap-highlight-color: transparent !important;" href=""")
                    ?.let { processedContent ->
                        // Add Menu Scroll
                        val scrollScript = """<script>document.addEventListener('DOMContentLoaded',()=>{const e=document.querySelectorAll("nav.faq-nav li"),t=Array.from(document.querySelectorAll("h2"));e.forEach(i=>{i.addEventListener("click",()=>{const r=i.textContent.trim(),c=t.find(h=>h.textContent.trim()===r);c&&c.scrollIntoView({behavior:"smooth",block:"start"})})})});</script>"""

                        String.format(STYLE_TEMPLATE, scrollScript, style, processedContent)
                    }
            }else{
                return null
            }
        } catch (e: Exception) {
            // Rethrown so that cancellation from onDestroy propagates instead of being reported as
            // missing content; any other failure is logged and gives null.
            if (e is CancellationException) throw e
            Log.w("BrowserActivity", "Failed to load content", e)
            return null
        }
    }
    /**
     * Requests guides newest first but uses only the first one, the most recently created, whose
     * raw rich-text tree goes through parseGuideBlocks. A missing service, a failed response, an
     * empty list or null raw content all yield an empty list, and so does any exception other than
     * cancellation.
     */
    private suspend fun loadGuideFromGraphCms(): List<ContentBlock> {
        val blocks = mutableListOf<ContentBlock>()

        return try {
            val response = apiService?.query("{guides(stage: PUBLISHED, orderBy: createdAt_DESC, first: 1000) { content { raw }}}")

            if (response?.isSuccessful == true) {
                // A body of another type throws ClassCastException here, which the catch turns
                // into an empty list.
                val data = response.body() as GuidesResponse?
                if (data != null && data?.data?.guides?.isNotEmpty() ?: false) {
                    // return@let null skips parsing when raw is null, leaving content null so
                    // nothing is added.
                    val content = data?.data?.guides?.get(0)?.content?.raw.let {
                        parseGuideBlocks(it ?: return@let null)
                    }

                    content?.let { blocks.addAll(it) }
                }
            }
            blocks
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            mutableListOf()
        }
    }

    /**
     * Takes the first promotion, records it in promotionItem and renders it with
     * buildPromotionHtml. A null promotions list returns null, and an empty one makes list[0]
     * throw, which the catch also turns into null.
     */
    private suspend fun <T> loadPromotionFromGraphCms(
        apiCall: suspend (String) -> Response<T>?,
        jsonQuery: String
    ): String? {

        try {
            val response = apiCall(jsonQuery)

            if (response != null && response.isSuccessful) {
                val content = when (val data = response.body()) {
                    is PromotionDataResponse -> {
                        val list = data.data?.promotions ?: return null
                        promotionItem = list[0]
                        buildPromotionHtml(list[0])
                    }
                    else -> null
                }

                return content
            }else{
                return null
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            return null
        }
    }

    /**
     * Flattens the top-level rich-text nodes into blocks in source order. Heading types map to
     * levels 1, 2, 3 and 6, and paragraphs keep bold runs. Images need a src and keep width and
     * height only when those are numbers. The helpers read text only from direct children, and any
     * other node type is dropped.
     */
    private fun parseGuideBlocks(json: RawContent): List<ContentBlock> {
        val out = mutableListOf<ContentBlock>()

        json.children.forEach { node: RawContentNode ->

            when (node.type) {

                "heading-one"   -> out += ContentBlock.Heading(joinNodeText(node), 1)
                "heading-two"   -> out += ContentBlock.Heading(joinNodeText(node), 2)
                "heading-three" -> out += ContentBlock.Heading(joinNodeText(node), 3)
                "heading-six"   -> out += ContentBlock.Heading(joinNodeText(node), 6)

                "paragraph"     -> out += ContentBlock.Paragraph(toParagraphNodes(node))

                "image" -> {
                    node.src?.let {
                        out += ContentBlock.Image(
                            url = it,
                            width = (node.width as? Number)?.toFloat(),
                            height = (node.height as? Number)?.toFloat(),
                            title = node.title
                        )
                    }
                }

                else -> { /* ignore elements we don't support */ }
            }
        }

        return out
    }
    /**
     * getPackageInfo throws NameNotFoundException when the package cannot be found, which maps to
     * false.
     */
    private fun isPackageInstalled(context: Context, packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    private fun isHttpUrl(url: String): Boolean {
        val lowerUrl = url.lowercase(Locale.ROOT)
        return lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")
    }

    /**
     * Produces one RichTextPart per child node, keeping its bold flag (false when absent) and
     * normalizing line breaks as joinNodeText does. A child with no text becomes an empty part
     * rather than being dropped.
     */
    private fun toParagraphNodes(node: RawContentNode): List<RichTextPart> {
        return node.children.orEmpty().map { textnodeit ->
            RichTextPart(
                textnodeit.text?.replace('\u2028', '\n')?.replace('\u2029', '\n')?.replace('\r', '\n') ?: "",
                textnodeit.bold ?: false
            )
        }
    }

    /**
     * Concatenates child text with no separator. Line separator U+2028, paragraph separator U+2029
     * and carriage returns all become \n, so "a\r\nb" turns into "a\n\nb".
     */
    private fun joinNodeText(node: RawContentNode): String {
        return node.children.orEmpty().joinToString(separator = "") {
            it.text?.replace('\u2028', '\n')?.replace('\u2029', '\n')?.replace('\r', '\n') ?: ""
        }
    }

    /**
     * Hides every other header control and shows only the text title, sized from dimension
     * resources by device class. The bell, genre and right-button views are looked up on the whole
     * activity and used without null checks, so the current layout must contain them. The logo,
     * search box and title may be absent.
     */
    private fun setActionBarTitle(title: CharSequence) {
        val actionBar      = supportActionBar
        val actionBarView  = actionBar?.customView
        val logoView       = actionBarView?.findViewById<View>(ResourceIds.IdRes.logo)
        val titleView      = actionBarView?.findViewById<TextView>(ResourceIds.IdRes.title)
        val ivSearch       = findViewById<View>(ResourceIds.IdRes.search_box_layout)
        val tvRight      = findViewById<View>(ResourceIds.IdRes.order_genre)
        val ivBell         = findViewById<View>(ResourceIds.IdRes.ic_bell) as ImageView
        val btnBack       = findViewById<TextView>(ResourceIds.IdRes.btn_right)


        ivBell.visibility = View.GONE
        tvRight.visibility = View.GONE
        btnBack.visibility = View.GONE
        logoView?.visibility = View.GONE
        ivSearch?.visibility = View.GONE

        titleView?.visibility = View.VISIBLE
        titleView?.text = title
        // getDimension already returns pixels, so COMPLEX_UNIT_PX keeps the size from being scaled
        // a second time.
        titleView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(if(isTablet()) ResourceIds.DimenRes.text_size_large else ResourceIds.DimenRes.text_size_medium))
    }

    /**
     * Must run before loadContent, whose guide branch shows this list and pads it.
     */
    private fun setupRecyclerView() {
        recyclerView = findViewById(ResourceIds.IdRes.rcv_guide)
        recyclerView?.layoutManager = LinearLayoutManager(this)

        campaignAdapter = CampaignAdapter(this)
        recyclerView?.adapter = campaignAdapter
    }

    /**
     * Installs the custom action bar layout, then wires its left button and title. The left button
     * steps back through WebView history when possible and finishes the activity otherwise.
     */
    private fun setupActionBar() {
        supportActionBar?.let {
            it.setDisplayShowCustomEnabled(true)
            it.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
            it.setCustomView(ResourceIds.LayoutRes.action_bar_home)
        }

        val actionBarView = supportActionBar?.customView
        val imgBack: ImageView? = actionBarView?.findViewById(ResourceIds.IdRes.btn_left)

        imgBack?.let{
            imgBack.visibility = View.VISIBLE
            imgBack.setOnClickListener { view ->
                if (webView?.canGoBack() == true) webView?.goBack()
                else finish()
            }
        }

        // Set calling title to actionbar
        setActionBarTitle(intent.getStringExtra(EXTRA_TITLE) ?: "")

        // When the build flag is on, FLAG_SECURE keeps the window out of screenshots and
        // non-secure displays.
        if (BuildConfig.TRUE_BOXED_ALIAS) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    /**
     * Both buttons start disabled, and onPageFinished enables each one to match WebView history
     * after every load.
     */
    private fun setupNavigationButtons(){
        backButton = findViewById<View>(ResourceIds.IdRes.btn_back) as ImageView
        backButton?.isEnabled = false
        backButton?.setOnClickListener { view ->
            if (webView?.canGoBack() == true) {
                progressBar?.visibility = View.VISIBLE
                webView?.goBack()
            }
        }

        forwardButton = findViewById(ResourceIds.IdRes.btn_forward)
        forwardButton?.isEnabled = false
        forwardButton?.setOnClickListener { view ->
            if (webView?.canGoForward() == true) {
                progressBar?.visibility = View.VISIBLE
                webView?.goForward()
            }
        }
    }

    /**
     * Binds the WebView, its container and the progress bar. It enables JavaScript and DOM storage
     * and turns caching off, so every load goes to the network. The FAQ scroll script injected by
     * loadContentFromGraphCms needs JavaScript enabled.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(){
        contentView = findViewById(ResourceIds.IdRes.wv_content)
        // Setup WebView
        webView = findViewById<View>(ResourceIds.IdRes.webView) as WebView
        progressBar = findViewById<View>(ResourceIds.IdRes.progressBar) as ProgressBar
        val color = ContextCompat.getColor(this, ResourceIds.ColorRes.check_background_off)
        progressBar?.indeterminateDrawable?.let {
            DrawableCompat.setTint(it, color)
        }

        webView?.apply {
            webViewClient = BrowserWebViewClient()
            webChromeClient = BrowserChromeClient()

            settings.apply {
                javaScriptEnabled = true
                loadWithOverviewMode = true
                useWideViewPort = true
                loadsImagesAutomatically = true
                cacheMode = WebSettings.LOAD_NO_CACHE
                builtInZoomControls = true
                domStorageEnabled = true  // Enable DOM storage
                databaseEnabled = true    // Enable database storage
                allowFileAccess =
                    true  // Keep this if you're loading local HTML + external resources
                allowContentAccess = true
            }
            requestFocus(View.FOCUS_DOWN or View.FOCUS_UP)
        }
    }

    /**
     * Pads the guide list on both sides by half the difference between screen width and height. A
     * landscape phone at 1920x1080 gets abs(840/2) = 420px per side. A portrait tablet at
     * 1200x1920 gets abs(-720/2) = 360, quartered to 90px, and a portrait phone gets 0. Nothing
     * happens when the list is not bound.
     */
    private fun applyContentPadding() {
        val metrics = resources.displayMetrics
        var paddingHorizontal = abs(((metrics?.widthPixels ?: 0) - (metrics?.heightPixels ?: 0)) / 2)
        val target = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            recyclerView ?: return
        } else {
            paddingHorizontal = if(isTablet()) paddingHorizontal / 4 else 0
            recyclerView ?: return
        }
        target.setPadding(paddingHorizontal, 0, paddingHorizontal, 0)
    }

    /**
     * Steps back through WebView history when possible and otherwise defers to the default
     * handling. Promotion pages on tablets call finish() first.
     */
    override fun onBackPressed() {
        if(isTablet() && contentType=="promotion"){ finish() }
        if (webView?.canGoBack() == true) {
            webView?.goBack()
        } else {
            super.onBackPressed()
        }
    }


    /**
     * Recomputes the list padding for the new orientation. For a loaded promotion it also sets the
     * WebView side margins to 200px in landscape and 20px otherwise; these are raw pixels, not dp,
     * and the params must be RelativeLayout.LayoutParams for the cast.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyContentPadding()
        if (contentType == "promotion" && promotionItem != null) {
            val params = webView?.layoutParams as RelativeLayout.LayoutParams
            // Update layout params here
            params.marginStart = if(newConfig.orientation== Configuration.ORIENTATION_LANDSCAPE) 200 else 20
            params.marginEnd = if(newConfig.orientation== Configuration.ORIENTATION_LANDSCAPE) 200 else 20
            webView?.layoutParams = params
        }
    }

    /**
     * The action bar and the buttons touch webView only inside click listeners. loadContent,
     * however, reads webView and recyclerView directly, so both setup methods must finish before
     * it runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ResourceIds.LayoutRes.activity_browser)

        // Setup
        setupActionBar()
        setupNavigationButtons()
        setupWebView()
        setupRecyclerView()

        // Load
        loadContent()
    }

    /**
     * Cancels pending loads before destroying the WebView, so a coroutine that finishes late
     * cannot call loadDataWithBaseURL on a destroyed view. The field is cleared so later null-safe
     * calls do nothing.
     */
    override fun onDestroy() {
        scope.cancel()
        webView?.destroy()
        webView = null
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Starts a TreasureData session and logs entry to the Website screen with GAHelper; onStop
     * logs the matching exit.
     */
    override fun onStart() {
        super.onStart()
        TreasureData.startSession(this)

        // Google Analytics
        GAHelper.logScreenEnter(this, GAHelper.Screen.Website)
    }

    override fun onStop() {
        super.onStop()

        // Google Analytics
        GAHelper.logScreenExit(this, GAHelper.Screen.Website)
    }

    private inner class BrowserWebViewClient : WebViewClient() {

        override fun onPageStarted(view: WebView, url: String, bitmap: Bitmap?) {
            // Show progress
            progressBar?.visibility = View.VISIBLE
        }

        /**
         * Button state is recomputed after every finished page, so it also reflects loads started
         * by the buttons themselves.
         */
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)

            progressBar?.visibility = View.GONE

            if(webView?.canGoBack() == true){
                backButton?.isEnabled = true
            } else {
                backButton?.isEnabled = false
            }

            if(webView?.canGoForward() == true){
                forwardButton?.isEnabled = true
            } else {
                forwardButton?.isEnabled = false
            }
        }

        /**
         * Only hides the spinner; the failed page is left as the WebView renders it.
         */
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            super.onReceivedError(view, errorCode, description, failingUrl)

            progressBar?.visibility = View.GONE
        }

        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            val url = request?.url.toString()

            // Handle drawable URLs
            if (url.startsWith("drawable://")) {
                val drawableName = url.substringAfter("drawable://")
                try {
                    val resourceId = resources.getIdentifier(
                        drawableName, "drawable", packageName
                    )
                    if (resourceId != 0) {
                        val inputStream = resources.openRawResource(resourceId)
                        return WebResourceResponse(
                            "image/png",  // Adjust the MIME type if needed
                            "UTF-8",
                            inputStream
                        )
                    }
                } catch (e: Exception) {
                    // Fall back to the default handling below
                }
            }

            return super.shouldInterceptRequest(view, request)
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            val isSpecialContent = contentType != null &&
                    (contentType == "personal_policy" || contentType == "use_policy" ||
                            contentType == "use_guide" || contentType == "faq" || contentType == "promotion")

            if (url.startsWith("intent://")) {
                try {
                    val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    // Clearing the component and selector leaves resolution to the action, data
                    // and BROWSABLE category. The mask then strips the four URI-permission grant
                    // flags from the parsed intent.
                    intent.component = null
                    intent.selector = null
                    intent.flags = intent.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                            Intent.FLAG_GRANT_PREFIX_URI_PERMISSION).inv()

                    // Thử mở app trước nếu có thể
                    if (intent.`package` != null && isPackageInstalled(view.context, intent.`package`!!)) {
                        try {
                            view.context.startActivity(intent)
                            return true
                        } catch (e: ActivityNotFoundException) {
                            // Continue with browser_fallback_url below
                        }
                    }

                    // Nếu không mở được app, thử load browser_fallback_url
                    val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                    if (fallbackUrl != null && isHttpUrl(fallbackUrl)) {
                        view.loadUrl(fallbackUrl)
                    }
                    return true
                } catch (e: URISyntaxException) {
                    // Fallback nếu parse lỗi
                }
            }

            // Nếu mở bằng browser là URL ngoài và là nội dung đặc biệt → mở bằng browser ngoài
            if (url.startsWith("http://") || url.startsWith("https://")) {
                if (isSpecialContent) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        view.context.startActivity(intent)
                        return true
                    } catch (e: Exception) {
                        // If no activity can handle the link, returning false lets the WebView
                        // load it instead.
                        return false
                    }
                } // Nếu không phải nội dung đặc biệt thì để WebView tự xử lý
            }

            return false
        }
    }

    /**
     * Suppresses page console output, and fills in the title from the page only when the intent
     * supplied none.
     */
    inner class BrowserChromeClient : WebChromeClient() {

        /**
         * Returning true marks the message as handled, so the default console logging does not
         * run.
         */
        override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
            // Console messages are consumed here
            return true
        }

        override fun onProgressChanged(view: WebView, i: Int) {
            super.onProgressChanged(view, i)
        }

        override fun onReceivedTitle(view: WebView, title: String) {
            super.onReceivedTitle(view, title)

            if (pageTitle == null) {
                setActionBarTitle(title)
            }
        }
    }
}
