/*
 * Drives a browser WebView so that media on a page can be found and stored for casting: injected
 * scripts report video and audio sources, and request interception catches media URLs as they
 * load. onPageStarted and onPageFinished both call processJS, onPageFinished also registers
 * JSBridge under the name the scripts read, and shouldInterceptRequest sees every resource. Both
 * discovery paths check detectedUrl, store a Media row off the calling thread and refresh the
 * activity's media button. Interception also serves caster pages from assets, blocks listed ad
 * requests and can route loads through an HTTP proxy.
 */
package com.dorroro

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.widget.AutoCompleteTextView
import android.widget.Toast

import androidx.preference.PreferenceManager

import com.connectsdk.core.Util
import com.dorroro.adblock.Adblocker
import com.dorroro.history.History
import com.dorroro.media.Media
import com.google.gson.Gson
import com.sdk.CastManager

import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

import roku.remote.controller.tv.cast.R

/**
 * Keeps its page state in fields that outlive a single load. The page callbacks refresh activity,
 * currentView and currentTitle, preferences is loaded on first use, and detectedUrl is emptied on
 * every finished page. JSBridge is an inner class so that reports from the page scripts reach
 * these same fields.
 */
class WebViewClient : android.webkit.WebViewClient() {
    /**
     * Assigned in onPageStarted from the view's activity. Every path that stores a Media row calls
     * refreshMediaButton on it, and because it is lateinit, reading it before the first
     * onPageStarted throws UninitializedPropertyAccessException.
     */
    lateinit var activity: TabActivity
    /**
     * Set in onPageStarted after the cast to the app's WebView. JSBridge dereferences it with !!
     * to hand its activity to CastManager when no cast connection is open.
     */
    var currentView: WebView? = null
    /**
     * Null until shouldInterceptRequest first runs and loads the default SharedPreferences. From
     * then on it supplies the adblock, proxy, proxy_host and proxy_port settings, and
     * onPageFinished writes lastweb through it; while it is still null, onPageFinished skips that
     * write.
     */
    var preferences: SharedPreferences? = null
    /**
     * Suffix of every Media label, as in "MP4 - " plus this text. onPageFinished sets it to
     * view.title, and a videoList report overrides it with its own title minus "[Video] ", so
     * "[Video] Cats" yields labels such as "M3U8 - Cats".
     */
    var currentTitle = ""
    /**
     * Copy of view.url, taken when a page finishes.
     */
    var currentURL = ""
    /**
     * URLs already stored for the current page, compared by exact string, so "a.mp4?t=1" and
     * "a.mp4?t=2" count as two. It is written from the JavaScript bridge thread and from
     * shouldInterceptRequest, which the WebView calls off the main thread, and it is cleared in
     * onPageFinished; the copy-on-write list lets one thread iterate it while another adds.
     */
    var detectedUrl: MutableList<String> = CopyOnWriteArrayList()

    /**
     * Adds one script element with id ibScript to the body, loading an external functions file.
     * The getElementById check makes later runs do nothing once that element exists, so processJS
     * can fire this on every page start and finish. The leading "javascript:" lets loadUrl take
     * the same string on old versions, and evaluateJavascript reads it as a statement label.
     */
    var jsScript = "javascript:\n" +
            "if (document.getElementById('ibScript') == null){\n" +
            "    var ibScript = document.createElement( 'script' );ibScript.type = 'text/javascript';ibScript.async = false;ibScript.id = 'ibScript';\n" +
            "    //ibScript.src = '/ibjslib/wai2iku6/ibfunctions.js'; document.body.appendChild(ibScript);\n" +
            "    ibScript.src = 'https://scripts.example/ibfunctions.js'; document.body.appendChild(ibScript);\n" +
            "    //ibFunctionsScript.src = 'file:///assets/web/json2.js';\n" +
            "}"

    /**
     * Catches media as the page builds it. It saves the original addEventListener and
     * removeEventListener under preserved names, then a MutationObserver on the whole document
     * handles added nodes and new src attributes. Each audio or video tag is marked once and given
     * a play listener; an object element with a src param or embed is swapped for a video or audio
     * element. On play, blank.mp4 sources are ignored, adhost sources are pushed past their end
     * every 100 ms for up to 200 ticks, about 20 seconds, and other sources are paused and sent to
     * JSBridge. A viewport meta tag disabling zoom is appended.
     */
    var captureMediaJS: String = "// Keep default behaviors\n" +
            "var jsAndroid = JSBridge;\n" +
            "const PreservedWebkit = window.webkit;\n" +
            "Element.prototype.preservedAddEventListener = Element.prototype.addEventListener;\n" +
            "Element.prototype.preservedRemoveEventListener = Element.prototype.removeEventListener;\n" +
            "\n" +
            "(function(document){\n" +
            "\n" +
            "  const captureMediaTag = function(node) {\n" +
            "    const src = extractSrc(node);\n" +
            "    if (!src || !/\\S/.test(src)) {\n" +
            "      return;\n" +
            "    }\n" +
            "    const videoAttribute = 'ohajiki-video';\n" +
            "    if (node.getAttribute(videoAttribute)) {\n" +
            "      return;\n" +
            "    }\n" +
            "    node.setAttribute(videoAttribute, 1);\n" +
            "    // effective until iOS 9, void for iOS 10\n" +
            "    node.setAttribute('webkit-playsinline', true);\n" +
            "    node.setAttribute('playsinline', true);\n" +
            "    //node.setAttribute('setPlaybackQuality','hd720)');\n" +
            "    const eventName = 'play';\n" +
            "\n" +
            "    node.preservedRemoveEventListener(eventName, captureMediaEvent);\n" +
            "    node.preservedAddEventListener(eventName, captureMediaEvent);\n" +
            "  };\n" +
            "\n" +
            "\n" +
            "  const captureMediaEvent = function(e) {\n" +
            "    const node = e.target;\n" +
            "    if (!node || node === 'undefined') return;\n" +
            "    const src = extractSrc(node);\n" +
            "    if (!src || !/\\S/.test(src)) {\n" +
            "      return;\n" +
            "    }\n" +
            "\n" +
            "console.log(node)\n" +
            "\n" +
            "    // Skip video\n" +
            "    if (/^.+\\/blank.mp4.*$/i.test(src)) {\n" +
            "      // might be a decoy\n" +
            " console.log('skip video' + (/^.+\\/blank.mp4.*$/i.test(src)));\n" +
            "      return;\n" +
            "    } else if (/\\&pltype\\=adhost/i.test(src)) {\n" +
            "      // might be an ad\n" +
            " console.log('skip maybe ads' + (/\\&pltype\\=adhost/i.test(src)));\n" +
            "      let limit = 200;\n" +
            "      const timer = setInterval(function() {\n" +
            "        if (limit > 0\n" +
            "            && node\n" +
            "            && /\\&pltype\\=adhost/i.test(node.src)\n" +
            "            && node.duration >= 0\n" +
            "            && node.currentTime <= node.duration\n" +
            "           ) {\n" +
            "          limit--;\n" +
            "          node.currentTime = node.duration + 2.0;\n" +
            "        }\n" +
            "        else {\n" +
            "          clearInterval(timer);\n" +
            "        }\n" +
            "      }, 100);\n" +
            "      return;\n" +
            "    }\n" +
            "\n" +
            "    //node.setPlaybackQuality('hd720');\n" +
            "    node.pause();\n" +
            "    //PreservedWebkit.messageHandlers.didGetVideoURL.postMessage(src);\n" +
            "    //postAppMessage(src);\n" +
            "    jsAndroid.showMessageInNative(src);\n" +
            "    console.log('url:'+src)\n" +
            "  };\n" +
            "\n" +
            "\n" +
            " //fixed for AR\n" +
            " function postAppMessage(msg) {\n" +
            "     if (window.webkit != undefined) {\n" +
            "         if (window.webkit.messageHandlers.didGetVideoURL != undefined) {\n" +
            "             window.webkit.messageHandlers.didGetVideoURL.postMessage(msg)\n" +
            "            console.log(msg)\n" +
            "         }\n" +
            "     }\n" +
            "     if (window.didGetVideoURL != undefined) {\n" +
            "         window.didGetVideoURL.postMessage(msg)\n" +
            "         console.log(msg)\n" +
            "     }\n" +
            " }\n" +
            "\n" +
            "  const extractSrc = function(node) {\n" +
            "    let src = node.src;\n" +
            "    if (!src) {\n" +
            "      const source = node.querySelector(\"source[type='video/mp4']\");\n" +
            "      if (source) {\n" +
            "        src = source.src;\n" +
            "      }\n" +
            "      else {\n" +
            "        const sources = node.querySelectorAll('source');\n" +
            "        if (sources.length > 0) {\n" +
            "          src = sources[0].src;\n" +
            "        }\n" +
            "      }\n" +
            "    }\n" +
            "node.pause(); \n" +
            "console.log(src)\n" +
            "if (src != \"\" || src.includes(\"blob\") != null) {\n" +
            "    try {\n" +
            "        jsAndroid.showMessageInNative(src);\n" +
            "        console.log('post ok: ' + src)\n" +
            "    } catch {\n" +
            "        console.log('post error: ' + src)\n" +
            "        console.log('test blob get: ' + src);\n" +
            "             var xhr = new XMLHttpRequest();\n" +
            "                xhr.open('GET', src , true);\n" +
            "                xhr.setRequestHeader('Content-type','application/json');\n" +
            "                xhr.setRequestHeader('Access-Control-Allow-Origin','*/*');\n" +
            "                xhr.responseType = 'blob';\n" +
            "                xhr.onload = function(e) {\n" +
            "                    if (this.status == 200) {\n" +
            "                        var blobPdf = this.response;\n" +
            "                        var reader = new FileReader();\n" +
            "                        reader.readAsDataURL(blobPdf);\n" +
            "                        reader.onloadend = function() {\n" +
            "                            base64data = reader.result;\n" +
            "                            //Android.getBase64FromBlobData(base64data);\n" +
            "                            ibAddVideoToList(videoList, base64data, null);\n" +
            "                            console.log('test blob base64data: ' + base64data);\n" +
            "                        }\n" +
            "                    }\n" +
            "                };\n" +
            "                xhr.send();\n" +
            "    }\n" +
            "    \n" +
            "} else {\n" +
            "    console.log('skip post: ' + src)\n" +
            "}\n" +
            "\n" +
            "    return src;\n" +
            "  };\n" +
            "\n" +
            "  const didChangeAttributes = function(mutation) {\n" +
            "    const node = mutation.target;\n" +
            "    const tagName = node.nodeName;\n" +
            "    if (/^(audio|video)\$/i.test(tagName)\n" +
            "        && /^src\$/i.test(mutation.attributeName)\n" +
            "        && !mutation.oldValue) {\n" +
            "      captureMediaTag(node);\n" +
            "    }\n" +
            "  };\n" +
            "\n" +
            "  const didChangeChildList = function(mutation) {\n" +
            "    let nodes = mutation.addedNodes;\n" +
            "    if (!nodes || typeof nodes === 'undefined' || nodes.length == 0) {\n" +
            "      if (mutation.target) {\n" +
            "        nodes = [mutation.target];\n" +
            "      } else {\n" +
            "        return;\n" +
            "      }\n" +
            "    }\n" +
            "    (function(mutation, nodes) {\n" +
            "      for (let j = 0; j < nodes.length; j++) {\n" +
            "        let node = nodes[j];\n" +
            "        if (!node || typeof node === 'undefined') continue;\n" +
            "        const tagName = node.tagName;\n" +
            "        if (!tagName || typeof tagName === 'undefined') continue;\n" +
            "\n" +
            "        if (/^(video|audio)\$/i.test(tagName)) {\n" +
            "          captureMediaTag(node);\n" +
            "        } else if (/^(object)\$/i.test(tagName)) {\n" +
            "          const object = node;\n" +
            "          if (object.getAttribute('objectAudioPlayable')) {\n" +
            "            continue;\n" +
            "          }\n" +
            "          object.setAttribute('objectAudioPlayable', 1);\n" +
            "          let src = null;\n" +
            "          const param = object.querySelector('param[name=src]');\n" +
            "          let isAudio = false;\n" +
            "          if (param\n" +
            "              && param.value\n" +
            "              && /\\S/.test(param.value)) {\n" +
            "            src = param.value;\n" +
            "            isAudio = object.type && /^audio/i.test(object.type);\n" +
            "          }\n" +
            "          else {\n" +
            "            const embed = object.querySelector('embed');\n" +
            "            if (embed\n" +
            "                && embed.src\n" +
            "                && /\\S/.test(embed.src)) {\n" +
            "              src = embed.src;\n" +
            "              isAudio = embed.type && /^audio/i.test(embed.type);\n" +
            "            }\n" +
            "          }\n" +
            "          if (src) {\n" +
            "            // Replace <object> to <video> or <audio>\n" +
            "            const media = document.createElement(isAudio ? 'audio' : 'video');\n" +
            "            media.src = src;\n" +
            "            media.style.width = '100%';\n" +
            "            object.parentNode.replaceChild(media, object);\n" +
            "            captureMediaTag(media);\n" +
            "            continue;\n" +
            "          }\n" +
            "        } else if (node.childNodes.length > 0) {\n" +
            "          (function(node) {\n" +
            "            const videos = node.getElementsByTagName('video');\n" +
            "            if (videos.length > 0) {\n" +
            "              for (let k = 0; k < videos.length; k++) {\n" +
            "                const video = videos[k];\n" +
            "                captureMediaTag(video);\n" +
            "              }\n" +
            "            }\n" +
            "          })(node);\n" +
            "        }\n" +
            "      }\n" +
            "    })(mutation, nodes);\n" +
            "  };\n" +
            "\n" +
            "  const observerHandler = function(mutations) {\n" +
            "    for (let i = 0; i < mutations.length; i++) {\n" +
            "      const mutation = mutations[i];\n" +
            "      if (!mutation || typeof mutation === 'undefined') continue;\n" +
            "      const mutationType = mutation.type;\n" +
            "      if (/attributes/i.test(mutationType)) {\n" +
            "        didChangeAttributes(mutation);\n" +
            "      } else if (/childList/i.test(mutationType)) {\n" +
            "        didChangeChildList(mutation);\n" +
            "      }\n" +
            "    }\n" +
            "  };\n" +
            "  const observer = new MutationObserver(observerHandler);\n" +
            "  const config = {\n" +
            "    attributes: true,\n" +
            "    childList: true,\n" +
            "    subtree: true,\n" +
            "    attributeFilter: [\"src\"]\n" +
            "  };\n" +
            "  observer.observe(document, config);\n" +
            "\n" +
            "})(document); var meta = document.createElement('meta'); meta.name = 'viewport'; meta.content = 'width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no'; var head = document.getElementsByTagName('head')[0]; head.appendChild(meta);"

    /**
     * Sends structured reports to JSBridge. Once the document is interactive, or on
     * DOMContentLoaded, it listens for window messages and watches for new video and track
     * elements (or for clicks where class syntax is missing), then scans. A scan walks the top
     * document and every readable iframe recursively, adds play listeners, and posts a findVideos
     * message into unreadable iframes so that a copy running there can scan too. Play events send
     * a videoPlaying object carrying currentSrc. A scan sends one videoList object, gathered from
     * video tags, player globals, meta tags and data attributes, only when it has at least one
     * entry.
     */
    var newJS: String = "\n" +
            "//delete console;\n" +
            "var jsAndroid = JSBridge;\n" +
            "var ibConsole = window.console;\n" +
            "//window.console = siteConsole;\n" +
            "var fakeIframeName = 'ibFakeIframe';\n" +
            "/* try {\n" +
            "    var fakeIframe = document.createElement('iframe');\n" +
            "    fakeIframe.style.display = 'none';\n" +
            "    fakeIframe.id=fakeIframeName;``\n" +
            "    document.body.appendChild(i);\n" +
            "    ibConsole = i.contentWindow.console;\n" +
            "} catch (e) {\n" +
            "\n" +
            "} */\n" +
            "\n" +
            "var metaTitle = null;\n" +
            "var metaImageURL = null;\n" +
            "var metaInfoNotSet = true;\n" +
            "var sentTopTitle = false;\n" +
            "if (ibIsDocumentSomewhatReady(document)) {\n" +
            "    ibAddInitFunctions();\n" +
            "    ibSetMetaInfo();\n" +
            "\n" +
            "}\n" +
            "function isES6() {\n" +
            "    try {\n" +
            "        eval('\"use strict\"; class foo {}');\n" +
            "        return true;\n" +
            "    }\n" +
            "    catch (e) {\n" +
            "        return false;\n" +
            "    }\n" +
            "}\n" +
            "\n" +
            "\n" +
            "\n" +
            "function DomMonitor(document) {\n" +
            "    console.log('DDebug: DomMonitor');\n" +
            "    var _this = this;\n" +
            "    this.monitors = {};\n" +
            "    var observer = new MutationObserver(function (mutations) {\n" +
            "        var newNodes = mutations.map(function (mutation) { return [].slice.call(mutation.addedNodes); }).reduce(function (all, current) { return all.concat(current); }, []).filter(function (e) { return e.tagName; });\n" +
            "        Object.keys(_this.monitors).forEach(function (monitorKey) {\n" +
            "            var monitorNodes = newNodes.filter(function (n) { return n.tagName === monitorKey.toUpperCase(); });\n" +
            "            var subMonitorNodes = newNodes.reduce(function (all, current) { return all.concat([].slice.call(current.getElementsByTagName(monitorKey))); }, []);\n" +
            "            var allNodes = monitorNodes.concat(subMonitorNodes);\n" +
            "            if (allNodes.length > 0) {\n" +
            "                _this.monitors[monitorKey](allNodes);\n" +
            "            }\n" +
            "        });\n" +
            "    });\n" +
            "    observer.observe(document.body, { childList: true, subtree: true, attributes: false, attributeOldValue: false, characterDataOldValue: false });\n" +
            "}\n" +
            "\n" +
            "\n" +
            "\n" +
            "function ibSetMetaInfo() {\n" +
            "    console.log('DDebug: ibSetMetaInfo');\n" +
            "    if (metaInfoNotSet) {\n" +
            "        console.log('DDebug: metaInfoNotSet');\n" +
            "        var tags = document.getElementsByTagName('meta');\n" +
            "        for (var i = 0; i < tags.length; i++) {\n" +
            "            metaInfoNotSet = false;\n" +
            "            var name = tags[i].getAttribute('name');\n" +
            "            if (!name) {\n" +
            "                name = tags[i].getAttribute('property');\n" +
            "            }\n" +
            "            var content = tags[i].getAttribute('content');\n" +
            "            if (name != null && content != null) {\n" +
            "                if (name == 'og:title') {\n" +
            "                    metaTitle = content;\n" +
            "                } else if (name == 'og:image' && !metaImageURL) {\n" +
            "                    metaImageURL = content;\n" +
            "                } else if (name == \"twitter:title\" && metaTitle == null) {\n" +
            "                    metaTitle = content;\n" +
            "                } else if (name == 'twitter:image' && !metaImageURL) {\n" +
            "                    metaImageURL = content;\n" +
            "                } else if (name == 'twitter:image:src' && !metaImageURL) {\n" +
            "                    metaImageURL = content;\n" +
            "                }\n" +
            "            }\n" +
            "\n" +
            "        }\n" +
            "\n" +
            "        ibSendTopTitle();\n" +
            "    } else {\n" +
            "        ibSendTopTitle();\n" +
            "    }\n" +
            "}\n" +
            "function ibSendTopTitle() {\n" +
            "    console.log('DDebug: ibSendTopTitle');\n" +
            "    if (!sentTopTitle && !ibInIframe()) {\n" +
            "        if (!metaInfoNotSet) {\n" +
            "            sentTopTitle = true;\n" +
            "        }\n" +
            "        if (metaTitle || metaImageURL) {\n" +
            "            var videoInfo = new Object();\n" +
            "            videoInfo.type = \"pageInfo\";\n" +
            "            videoInfo.title = metaTitle;\n" +
            "            videoInfo.poster = metaImageURL;\n" +
            "            videoInfo.from = self.document.location.href;\n" +
            "            //ibSend(videoInfo);\n" +
            "        }\n" +
            "    }\n" +
            "}\n" +
            "function ibInIframe() {\n" +
            "    try {\n" +
            "        return window.self !== window.top;\n" +
            "    } catch (e) {\n" +
            "        //ibConsole.log(e);\n" +
            "        return true;\n" +
            "    }\n" +
            "}\n" +
            "function ibIsDocumentSomewhatReady(doc) {\n" +
            "    if (doc.readyState === \"complete\" || doc.readyState === \"interactive\") {\n" +
            "        return true;\n" +
            "    } else {\n" +
            "        return false;\n" +
            "    }\n" +
            "}\n" +
            "\n" +
            "ibAddEventListener(self.document, \"DOMContentLoaded\", ibAddInitFunctions, false);\n" +
            "\n" +
            "\n" +
            "function ibAddInitFunctions() {\n" +
            "    ibAddMessagePostHandlers();\n" +
            "    ibAddClickHandlerForAll();\n" +
            "    ibFindAllVideos();\n" +
            "}\n" +
            "\n" +
            "function ibAddEventListener(obj, ev, func, when) {\n" +
            "    console.log('DDebug: ibAddEventListener');\n" +
            "    obj.removeEventListener(ev, func, when);\n" +
            "    obj.addEventListener(ev, func, when);\n" +
            "}\n" +
            "\n" +
            "function ibAddClickHandlerForAll() {\n" +
            "    // ibFindAllDocuments();\n" +
            "\n" +
            "    ibAddClickHandler(self.document);\n" +
            "}\n" +
            "function ibAddClickHandler(doc) {\n" +
            "    if (isES6()) {\n" +
            "\n" +
            "\n" +
            "        var domMonitor = new DomMonitor(doc);\n" +
            "        domMonitor.monitors['video'] = function (newVideos) {\n" +
            "            ibFindAllVideos();\n" +
            "        };\n" +
            "        domMonitor.monitors['track'] = function (newTracks) {\n" +
            "            ibFindAllVideos();\n" +
            "        };\n" +
            "    } else {\n" +
            "        ibAddEventListener(doc, \"click\", ibClicked, true);\n" +
            "\n" +
            "    }\n" +
            "}\n" +
            "function ibClicked() {\n" +
            "    ibFindAllVideos();\n" +
            "}\n" +
            "function ibFindAllDocuments() {\n" +
            "    var docs = new Array();\n" +
            "    docs.push(self.document);\n" +
            "    ibFindAllIFrames(document, docs);\n" +
            "    return docs;\n" +
            "}\n" +
            "function ibCanAccessIFrame(iframe) {\n" +
            "    var html = null;\n" +
            "    try {\n" +
            "        // deal with older browsers\n" +
            "        var doc = iframe.contentDocument || iframe.contentWindow.document;\n" +
            "        if (doc != null && doc.body != null) {\n" +
            "            html = doc.body.innerHTML;\n" +
            "        }\n" +
            "    } catch (err) {\n" +
            "        // do nothing\n" +
            "    }\n" +
            "\n" +
            "    return (html !== null);\n" +
            "}\n" +
            "function ibFindAllIFrames(d, docs) {\n" +
            "    var ibFrames = d.getElementsByTagName('iframe');\n" +
            "    for (var i = 0; i < ibFrames.length; i++) {\n" +
            "        try {\n" +
            "\n" +
            "            var ibFrame = ibFrames[i];\n" +
            "            if (ibFrame.id != fakeIframeName) {\n" +
            "                if (ibCanAccessIFrame(ibFrame)) {\n" +
            "                    var doc = ibFrame.contentDocument;\n" +
            "                    if (ibIsDocumentSomewhatReady(doc)) {\n" +
            "                        ibAddSelf(doc);\n" +
            "                    } else {\n" +
            "                        ibAddIframeLoadEvent(ibFrame);\n" +
            "                    }\n" +
            "                    docs.push(doc);\n" +
            "                    ibFindAllIFrames(doc, docs);\n" +
            "                } else {\n" +
            "                    console.log(\"Unable to access iframe \" + ibFrame.src );\n" +
            "\n" +
            "\n" +
            "                }\n" +
            "            }\n" +
            "\n" +
            "        } catch (e) {\n" +
            "            //must be cross domain\n" +
            "        }\n" +
            "    }\n" +
            "}\n" +
            "function ibAddIframeLoadEvent(iframe) {\n" +
            "    ibAddEventListener(iframe, \"load\", ibIframeLoaded, false);\n" +
            "\n" +
            "}\n" +
            "function ibIframeLoaded() {\n" +
            "    try {\n" +
            "        var doc = this.contentDocument;\n" +
            "        ibAddSelf(doc);\n" +
            "\n" +
            "    } catch (e) {\n" +
            "        //must be cross domain\n" +
            "    }\n" +
            "}\n" +
            "var ibScriptIDTag = \"ibScript\"\n" +
            "function ibAddSelf(doc) {\n" +
            "\n" +
            "    if (!doc.getElementById(ibScriptIDTag)) {\n" +
            "        var script = doc.createElement('script');\n" +
            "        //script.src = '/ibjslib/wai2iku6/ibfunctions.js';\n" +
            "        script.src = 'https://scripts.example/ibfunctions.js';\n" +
            "        script.id = ibScriptIDTag;\n" +
            "        script.async = false;\n" +
            "\n" +
            "        doc.documentElement.appendChild(script);\n" +
            "        console.log(\"added self\");\n" +
            "    }\n" +
            "}\n" +
            "function ibFindAllVideos() {\n" +
            "    var docs = ibFindAllDocuments();\n" +
            "    var foundVideos = new Array();\n" +
            "    for (var d = 0; d < docs.length; d++) {\n" +
            "        try {\n" +
            "            var videos = docs[d].getElementsByTagName('video');\n" +
            "            for (var i = 0; i < videos.length; i++) {\n" +
            "                var video = videos[i];\n" +
            "                foundVideos.push(video);\n" +
            "                ibAddEventListener(video, \"play\", ibVideoPlaying, true);\n" +
            "            }\n" +
            "\n" +
            "        } catch (e) {\n" +
            "            // ibLog(\"Error searching videos \" + e);\n" +
            "        }\n" +
            "    }\n" +
            "    ibSendListOfVideos(foundVideos);\n" +
            "    var findVideos = new Object();\n" +
            "    findVideos.type = \"findVideos\";\n" +
            "    ibPostMessageToIFrame(findVideos);\n" +
            "    try{\n" +
            "        var video = document.getElementsByTagName('video');\n" +
            "        if (video != null && video.length > 0){\n" +
            "            var dataset = video[0].dataset;\n" +
            "            if (dataset != null){\n" +
            "                \n" +
            "                var payload = dataset.payload;\n" +
            "                if (payload != null){\n" +
            "                    var unpack = jsonpack[\"unpack\"](atob(payload))\n" +
            "                    if (unpack != null){\n" +
            "                        var videoInfo = new Object();\n" +
            "                        videoInfo.type = \"m3u8Segments\";\n" +
            "                        videoInfo.from = self.document.location.href;\n" +
            "                        videoInfo.segments = unpack;\n" +
            "                        ibSend(videoInfo);\n" +
            "                    }\n" +
            "                }\n" +
            "            }\n" +
            "        }\n" +
            "    }catch(e){\n" +
            "    }\n" +
            "\n" +
            "\n" +
            "}\n" +
            "function ibPauseAllVideos() {\n" +
            "    var videos = self.document.getElementsByTagName('video');\n" +
            "    for (var i = 0; i < videos.length; i++) {\n" +
            "        var video = videos[i];\n" +
            "        video.pause();\n" +
            "    }\n" +
            "    var pause = new Object();\n" +
            "    pause.type = \"pause\";\n" +
            "    ibPostMessageToIFrame(pause);\n" +
            "}\n" +
            "function ibSkipAds() {\n" +
            "    var videos = self.document.getElementsByTagName('video');\n" +
            "    for (var i = 0; i < videos.length; i++) {\n" +
            "        var video = videos[i];\n" +
            "        //video.pause();\n" +
            "        if (video.currentTime < video.duration - 0.1) {\n" +
            "            video.currentTime = video.duration - 0.1;\n" +
            "            video.play();\n" +
            "        }\n" +
            "    }\n" +
            "    var pause = new Object();\n" +
            "    pause.type = \"pause\";\n" +
            "    ibPostMessageToIFrame(pause);\n" +
            "}\n" +
            "function ibVideoPlaying() {\n" +
            "    var ev = new Object();\n" +
            "    ev.type = \"videoPlaying\";\n" +
            "    ev.video = this.currentSrc;\n" +
            "    ev.from = self.document.location.href;\n" +
            "    ev.currentTime = this.currentTime;\n" +
            "    ev.duration = this.duration;\n" +
            "    if (this.poster) {\n" +
            "        ev.poster = this.poster;\n" +
            "    }\n" +
            "    addTextTracks(this, ev);\n" +
            "    ibSetMetaInfo();\n" +
            "\n" +
            "    if (metaTitle) {\n" +
            "        ev.title = metaTitle;\n" +
            "    }\n" +
            "    if (!ev.poster && metaImageURL) {\n" +
            "\n" +
            "        ev.poster = metaImageURL;\n" +
            "    }\n" +
            "    try {\n" +
            "        if (this.classList && this.classList.contains('fp-engine')) {\n" +
            "\n" +
            "            var flowplayer = getFlowPlayer();\n" +
            "\n" +
            "            if (flowplayer && flowplayer.video) {\n" +
            "                if (!ev.textTracks) {\n" +
            "                    ev.textTracks = new Array();\n" +
            "                }\n" +
            "\n" +
            "                if (flowplayer.video.subtitles) {\n" +
            "                    for (i = 0; i < flowplayer.video.subtitles.length; i++) {\n" +
            "                        ev.textTracks.push(flowplayer.video.subtitles[i].src)\n" +
            "\n" +
            "                    }\n" +
            "                }\n" +
            "\n" +
            "            }\n" +
            "\n" +
            "\n" +
            "        }\n" +
            "    } catch (e) {\n" +
            "        ibLog(e);\n" +
            "    }\n" +
            "    ibSend(ev);\n" +
            "\n" +
            "\n" +
            "}\n" +
            "function addTextTracks(video, v) {\n" +
            "    try {\n" +
            "        var tracks = video.getElementsByTagName('track');\n" +
            "        var videoTracks = new Array();\n" +
            "        v.textTracks = videoTracks;\n" +
            "        if (tracks.length > 0) {\n" +
            "            for (var t = 0; t < tracks.length; t++) {\n" +
            "                var trackSrc = tracks[t].src;\n" +
            "                videoTracks[t] = trackSrc;\n" +
            "            }\n" +
            "        }\n" +
            "    } catch (e) {\n" +
            "        //  ibLog(video.outerHTML+\" : \"+e);\n" +
            "    }\n" +
            "}\n" +
            "function ibSendListOfVideos(videos) {\n" +
            "    var listHolder = new Object();\n" +
            "    listHolder.type = \"videoList\";\n" +
            "    listHolder.from = self.document.location.href;\n" +
            "\n" +
            "    var videoList = new Array();\n" +
            "    listHolder.videoList = videoList;\n" +
            "    ibSetMetaInfo();\n" +
            "    if (metaTitle) {\n" +
            "        listHolder.title = metaTitle;\n" +
            "    }\n" +
            "    //might make more sense to run this on all documents\n" +
            "    if (typeof jwplayer == 'function') {\n" +
            "        try {\n" +
            "            var playlists = jwplayer().getPlaylist();\n" +
            "            for (var p = 0; p < playlists.length; p++) {\n" +
            "                var playlist = playlists[p];\n" +
            "                var jSources = playlist.sources;\n" +
            "                for (var i = 0; i < jSources.length; i++) {\n" +
            "                    var jSource = jSources[i];\n" +
            "                    var v = new Object();\n" +
            "\n" +
            "                    if (playlist.tracks && playlist.tracks.length > 0) {\n" +
            "                        var videoTracks = new Array();\n" +
            "                        v.textTracks = videoTracks;\n" +
            "                        for (var t = 0; t < playlist.tracks.length; t++) {\n" +
            "\n" +
            "                            var trackSrc = playlist.tracks[t].file;\n" +
            "                            videoTracks[t] = trackSrc;\n" +
            "\n" +
            "                        }\n" +
            "                    }\n" +
            "                    if (metaImageURL) {\n" +
            "                        v.poster = metaImageURL;\n" +
            "                    }\n" +
            "                    var sources = new Array();\n" +
            "                    videoList.push(v);\n" +
            "                    v.sources = sources;\n" +
            "\n" +
            "                    var current = new Object();\n" +
            "\n" +
            "                    current.source = jSource.file;\n" +
            "                    current.label = jSource.label;\n" +
            "                    current.videoType = jSource.type;\n" +
            "                    current.jwplayer = true;\n" +
            "                    if (jSource.tracks && jSource.tracks.length > 0) {\n" +
            "                        var videoTracks = new Array();\n" +
            "                        v.textTracks = videoTracks;\n" +
            "                        var trackCount = 0;\n" +
            "                        for (var t = 0; t < jSource.tracks.length; t++) {\n" +
            "\n" +
            "                            var trackSrc = jSource.tracks[t].file;\n" +
            "                            var kind = jSource.tracks[t].kind;\n" +
            "                            if (kind == \"thumbnails\") {\n" +
            "\n" +
            "                            } else {\n" +
            "                                videoTracks[trackCount++] = trackSrc;\n" +
            "                            }\n" +
            "\n" +
            "                        }\n" +
            "                    }\n" +
            "                    sources.push(current);\n" +
            "\n" +
            "                }\n" +
            "            }\n" +
            "        } catch (jwe) {\n" +
            "            //  ibLog(\"Error with jw player \"+jwe);\n" +
            "        }\n" +
            "    }\n" +
            "    var phVideoElement = document.querySelector('div #videoShow[data-default]');\n" +
            "    try {\n" +
            "        if (phVideoElement) {\n" +
            "            ibAddVideoToList(videoList, phVideoElement.getAttribute('data-default'), null);\n" +
            "        }\n" +
            "    } catch (e) {\n" +
            "        ibLog(e);\n" +
            "    }\n" +
            "    try {\n" +
            "        var flowplayer = getFlowPlayer();\n" +
            "\n" +
            "        if (flowplayer && flowplayer.video) {\n" +
            "            var videoSrc = flowplayer.video.src;\n" +
            "            var videoTracks = new Array();\n" +
            "            if (flowplayer.video.subtitles) {\n" +
            "                for (i = 0; i < flowplayer.video.subtitles.length; i++) {\n" +
            "                    videoTracks[i] = flowplayer.video.subtitles[i].src;\n" +
            "                }\n" +
            "            }\n" +
            "            ibAddVideoToList(videoList, videoSrc, videoTracks);\n" +
            "        }\n" +
            "\n" +
            "    } catch (e) {\n" +
            "        ibLog(e);\n" +
            "    }\n" +
            "\n" +
            "    try {\n" +
            "\n" +
            "        if (typeof Clappr !== 'undefined') {\n" +
            "            if (Clappr.PlayerInfo._players) {\n" +
            "                var players = Clappr.PlayerInfo._players;\n" +
            "                for (var playerKey in players) {\n" +
            "                    var player = players[playerKey];\n" +
            "                    var url = player.options.source;\n" +
            "                    var mime = player.options.mimeType;\n" +
            "                    ibAddVideoToList(videoList, url, null, mime);\n" +
            "                }\n" +
            "\n" +
            "\n" +
            "            }\n" +
            "        }\n" +
            "\n" +
            "    } catch (e) {\n" +
            "        ibLog(e);\n" +
            "    }\n" +
            "    try {\n" +
            "        if (document.location.host.toLowerCase().endsWith('facebook.com')) {\n" +
            "\n" +
            "            var stores = document.querySelectorAll('[data-store]');\n" +
            "            for (i = 0; i < stores.length; i++) {\n" +
            "                var store = stores[i];\n" +
            "                var dataset = store.dataset;\n" +
            "                if (dataset) {\n" +
            "                    var json = JSON.parse(dataset.store);\n" +
            "                    if (json.videoID && json.src) {\n" +
            "                        var videoURL = json.src;\n" +
            "\n" +
            "                        var video = new Object();\n" +
            "                        if (metaImageURL) {\n" +
            "                            video.poster = metaImageURL;\n" +
            "                        }\n" +
            "                        var sources = new Array();\n" +
            "                        videoList.push(video);\n" +
            "                        video.sources = sources;\n" +
            "\n" +
            "                        var current = new Object();\n" +
            "\n" +
            "                        current.source = json.src;\n" +
            "                        current.jwplayer = false;\n" +
            "                        sources.push(current);\n" +
            "                    }\n" +
            "                }\n" +
            "            }\n" +
            "\n" +
            "        }\n" +
            "    } catch (e) {\n" +
            "        ibLog(e);\n" +
            "    }\n" +
            "    for (var i = 0; i < videos.length; i++) {\n" +
            "        try {\n" +
            "            var video = videos[i];\n" +
            "            var v = new Object();\n" +
            "            addTextTracks(video, v);\n" +
            "            if (video.poster) {\n" +
            "                v.poster = video.poster;\n" +
            "            }\n" +
            "            var sources = new Array();\n" +
            "\n" +
            "            v.sources = sources;\n" +
            "            if (video.currentSrc) {\n" +
            "                var current = new Object();\n" +
            "                current.source = video.currentSrc;\n" +
            "                current.currentTime = video.currentTime;\n" +
            "                current.duration = video.duration;\n" +
            "                sources.push(current);\n" +
            "            }\n" +
            "            var src = video.getElementsByTagName('source');\n" +
            "            if (src.length > 0) {\n" +
            "                for (var j = 0; j < src.length; j++) {\n" +
            "                    var current = new Object();\n" +
            "                    current.source = src[j].src;\n" +
            "                    current.currentTime = src[j].currentTime;\n" +
            "                    current.duration = src[j].duration;\n" +
            "                    sources.push(current);\n" +
            "                }\n" +
            "            }\n" +
            "            var dataSrc = video.getAttribute('data-src');\n" +
            "            if (dataSrc){\n" +
            "                 var current = new Object();\n" +
            "                 current.source = dataSrc;\n" +
            "                 sources.push(current);\n" +
            "            }\n" +
            "            var hrefs = video.getElementsByTagName('a');\n" +
            "            if (hrefs.length > 0) {\n" +
            "                for (var j = 0; j < hrefs.length; j++) {\n" +
            "                    var current = new Object();\n" +
            "                    current.source = hrefs[j].href;\n" +
            "                    if ('https://videojs.com/html5-video-support/' != current.source) {\n" +
            "                        sources.push(current);\n" +
            "                    }\n" +
            "                }\n" +
            "\n" +
            "            }\n" +
            "            if (v.sources.length > 0) {\n" +
            "                videoList.push(v);\n" +
            "            }\n" +
            "\n" +
            "            if (!v.poster && metaImageURL) {\n" +
            "                v.poster = metaImageURL;\n" +
            "            }\n" +
            "\n" +
            "        } catch (e) {\n" +
            "            // ibLog(video.outerHTML + \" : \" + e);\n" +
            "        }\n" +
            "\n" +
            "    }\n" +
            "    //rai\n" +
            "    var metaMP4Videos = self.document.getElementsByName('videourl_mp4');\n" +
            "    ibAddMetaVideosToList(metaMP4Videos, videoList);\n" +
            "    var metaH264Videos = self.document.getElementsByName('videourl_h264');\n" +
            "    ibAddMetaVideosToList(metaH264Videos, videoList);\n" +
            "    //from some page that converts this variable to a blob\n" +
            "    try {\n" +
            "        if (typeof urlVideo !== 'undefined') {\n" +
            "            //ibAddVideoToList(videoList, urlVideo, null);\n" +
            "            \n" +
            "            console.log('test blob get: ' + urlVideo);\n" +
            "             var xhr = new XMLHttpRequest();\n" +
            "                xhr.open('GET', urlVideo, true);\n" +
            "                xhr.setRequestHeader('Content-type','application/pdf');\n" +
            "                xhr.responseType = 'blob';\n" +
            "                xhr.onload = function(e) {\n" +
            "                    if (this.status == 200) {\n" +
            "                        var blobPdf = this.response;\n" +
            "                        var reader = new FileReader();\n" +
            "                        reader.readAsDataURL(blobPdf);\n" +
            "                        reader.onloadend = function() {\n" +
            "                            base64data = reader.result;\n" +
            "                            //Android.getBase64FromBlobData(base64data);\n" +
            "                            ibAddVideoToList(videoList, base64data, null);\n" +
            "                            console.log('test blob base64data: ' + base64data);\n" +
            "                        }\n" +
            "                    }\n" +
            "                };\n" +
            "                xhr.send();\n" +
            "        }\n" +
            "\n" +
            "    } catch (e) {\n" +
            "        ibLog(e);\n" +
            "    }\n" +
            "    if (listHolder.videoList.length > 0) {\n" +
            "        ibSend(listHolder);\n" +
            "    }\n" +
            "}\n" +
            "function ibAddVideoToList(videoList, source, videoTracks, mimeType = null) {\n" +
            "    var v = new Object();\n" +
            "    if (metaImageURL) {\n" +
            "        v.poster = metaImageURL;\n" +
            "    }\n" +
            "    var sources = new Array();\n" +
            "    videoList.push(v);\n" +
            "    v.sources = sources;\n" +
            "    var current = new Object();\n" +
            "    current.source = source;\n" +
            "    current.jwplayer = false;\n" +
            "    current.mimeType = mimeType;\n" +
            "    v.textTracks = videoTracks;\n" +
            "    sources.push(current);\n" +
            "}\n" +
            "function getFlowPlayer() {\n" +
            "    if (window.flowplayer && typeof window.flowplayer === 'function') {\n" +
            "        return window.flowplayer();\n" +
            "    }\n" +
            "}\n" +
            "\n" +
            "function ibAddMetaVideosToList(metaMP4Videos, videoList) {\n" +
            "    for (var i = 0; i < metaMP4Videos.length; i++) {\n" +
            "        var mp4 = metaMP4Videos[i];\n" +
            "\n" +
            "        var v = new Object();\n" +
            "        if (metaImageURL) {\n" +
            "            v.poster = metaImageURL;\n" +
            "        }\n" +
            "        var sources = new Array();\n" +
            "        videoList.push(v);\n" +
            "        v.sources = sources;\n" +
            "        if (mp4.content) {\n" +
            "            var current = new Object();\n" +
            "            current.source = mp4.content;\n" +
            "            sources.push(current);\n" +
            "        }\n" +
            "\n" +
            "    }\n" +
            "}\n" +
            "\n" +
            "function ibStringify(obj) {\n" +
            "    if (!JSON.stringify) {\n" +
            "        var ibFunctionsScript = document.createElement('script');\n" +
            "        ibFunctionsScript.type = 'text/javascript';\n" +
            "        //ibFunctionsScript.src = 'http://ibjslib/json2.js';\n" +
            "        ibFunctionsScript.src = 'https://scripts.example/ibfunctions.js';\n" +
            "        ibFunctionsScript.async = false;\n" +
            "        self.document.documentElement.appendChild(ibFunctionsScript);\n" +
            "    }\n" +
            "    return JSON.stringify(obj);\n" +
            "\n" +
            "};\n" +
            "\n" +
            "function ibAddMessagePostHandlers() {\n" +
            "    ibAddEventListener(window, \"message\", ibMessageReceived, true);\n" +
            "}\n" +
            "var ibMessageToIFrameTAG = \"ibMessageToIFrame\";\n" +
            "var ibMessageToParentTAG = \"ibMessageToParent\";\n" +
            "function ibMessageReceived(e, undefined) {\n" +
            "    try {\n" +
            "\n" +
            "        var message = e.data;\n" +
            "\n" +
            "        var fromIFrame = message.indexOf(ibMessageToParentTAG) >= 0;\n" +
            "        var fromParent = message.indexOf(ibMessageToIFrameTAG) >= 0;\n" +
            "        if (fromIFrame || fromParent) {\n" +
            "            if (fromParent) {\n" +
            "                message = message.substring(ibMessageToIFrameTAG.length);\n" +
            "\n" +
            "            } else {\n" +
            "                message = message.substring(ibMessageToParentTAG.length);\n" +
            "            }\n" +
            "\n" +
            "            var json = JSON.parse(message);\n" +
            "            if (self.document.location.href == json.from) {\n" +
            "                ibLog(\"got message from same doc, ignoring \");\n" +
            "                return;\n" +
            "            }\n" +
            "            var t = json.type;\n" +
            "            if (fromParent) {\n" +
            "                switch (t) {\n" +
            "                    case \"findVideos\":\n" +
            "                        // ibFindAllDocuments();\n" +
            "                        ibFindAllVideos();\n" +
            "\n" +
            "                        break;\n" +
            "                    case \"pause\":\n" +
            "\n" +
            "                        ibPauseAllVideos();\n" +
            "\n" +
            "                        break;\n" +
            "                    default:\n" +
            "                    // ibLog(\"Unexpected messsage from parent to iframe \" + message);\n" +
            "                }\n" +
            "\n" +
            "            } else {\n" +
            "                try {\n" +
            "\n" +
            "                    switch (t) {\n" +
            "\n" +
            "\n" +
            "                        default:\n" +
            "                        // ibLog(\"Unexpected messsage from iframe to parent \" + message);\n" +
            "                    }\n" +
            "                } catch (ex) {\n" +
            "\n" +
            "                }\n" +
            "            }\n" +
            "        }\n" +
            "    } catch (ge) {\n" +
            "\n" +
            "    }\n" +
            "}\n" +
            "\n" +
            "\n" +
            "function ibPostMessageToIFrame(message) {\n" +
            "    message.from = self.document.location.href;\n" +
            "    try {\n" +
            "        var ibFrames = self.document.getElementsByTagName('iframe');\n" +
            "\n" +
            "        for (var i = 0; i < ibFrames.length; i++) {\n" +
            "            try {\n" +
            "                if (ibFrames[i] != self) {\n" +
            "\n" +
            "                    if (!ibCanAccessIFrame(ibFrames[i])) {\n" +
            "                        //  ibConsole.log(\"Got iframe \" + ibFrames[i].src +\" from \" + self.location);\n" +
            "                        ibFrames[i].contentWindow.postMessage(ibMessageToIFrameTAG + ibStringify(message), '*');\n" +
            "                    }\n" +
            "\n" +
            "\n" +
            "                }\n" +
            "            } catch (e) {\n" +
            "                // ibLog(\"Exception sending message to iframe \" + e + \" from \" + ibFrames[i]);\n" +
            "\n" +
            "            }\n" +
            "        }\n" +
            "\n" +
            "\n" +
            "    } catch (e) {\n" +
            "        //  ibLog(\"Exception sending message to iframes \" + e);\n" +
            "    }\n" +
            "\n" +
            "}\n" +
            "function ibLog(log) {\n" +
            "    var jsonLog = new Object();\n" +
            "    jsonLog.message = log;\n" +
            "    jsonLog.type = \"log\";\n" +
            "    ibSend(jsonLog);\n" +
            "\n" +
            "}\n" +
            "function ibSend(obj) {\n" +
            "    obj.ibMessage = true;\n" +
            "    var message = ibStringify(obj);\n" +
            "\n" +
            "    ibConsole.log(message);\n" +
            "    //console.log(message);\n" +
            "    //var jsAndroid = JSBridge;\n" +
            "    jsAndroid.showMessageInNative(message);\n" +
            "}\n" +
            "function ibPostMessageToParent(message) {\n" +
            "    window.parent.postMessage(ibMessageToParentTAG + ibStringify(message), '*');\n" +
            "    \n" +
            "}\n" +
            "\n" +
            "(function () {\n" +
            "    if (self == top) {\n" +
            "        var send = new Object();\n" +
            "        send.type = 'functionsLoaded';\n" +
            "\n" +
            "\n" +
            "        try {\n" +
            "            //ibSend(send);\n" +
            "        } catch (ex) {\n" +
            "        }\n" +
            "\n" +
            "    }\n" +
            "    var iframes = self.document.getElementsByClassName('ibWorkaroundIframe');\n" +
            "    if (iframes.length > 0) {\n" +
            "        for (i = 0; i < iframes.length; i++) {\n" +
            "            var iframe = iframes[i];\n" +
            "            iframe.parentNode.removeChild(iframe);\n" +
            "\n" +
            "        }\n" +
            "    }\n" +
            "\n" +
            "\n" +
            "})();\n"

    /**
     * Object exposed to page JavaScript. onPageFinished registers a new one under the name
     * JSBridge, which both injected scripts read into jsAndroid. Being an inner class lets it add
     * to the outer detectedUrl, change currentTitle and reach activity and currentView; context is
     * used only to build the Toast.
     */
    inner class JSBridge(val context: Context) {

        /**
         * The annotation is what makes this method callable from page JavaScript on current
         * Android versions. The WebView invokes it on its own background thread, so database work
         * goes to AsyncTask and button refreshes are posted with Util.runOnUI. Input is either a
         * JSON object built by ibSend in newJS or a bare source string from captureMediaJS.
         */
        @JavascriptInterface
        fun showMessageInNative(message: String) {
            // A plain link is no JSON object, which Gson would refuse
            val result = if (message.startsWith("{")) Gson().fromJson(message, VideoResult::class.java) else null
            // Every message that starts with "{" is parsed twice, once per target class. Gson
            // fills only the fields whose names appear, so a videoList object parsed as
            // VideoPlaying has a null video, and a videoPlaying object parsed as VideoResult has a
            // null videoList. The branches below decide which parse counts.
            val playing = if (message.startsWith("{")) Gson().fromJson(message, VideoPlaying::class.java) else null
            // The branch is picked by substring, not by the type field. A message such as
            // {"type":"videoList","videoList":[...]} lands here, and a videoPlaying object reaches
            // the next branch only when its text holds no "videoList" at all.
            if (message.contains("videoList")) {
                Log.i("Got videoList = ", message)
                if (result != null && result.videoList != null) {
                    // A null title leaves currentTitle as it was. Otherwise every occurrence of
                    // "[Video] " with its trailing space is removed, so "[Video] Cats" becomes
                    // "Cats".
                    currentTitle = result.title?.replace("[Video] ", "") ?: currentTitle
                    val vList: ArrayList<VideoResult.videoListChil> = result.videoList!!
                    for (i in vList) {
                        // Kotlin's toString on a null poster gives the text "null", so an entry
                        // without a poster is stored with that string rather than an empty one.
                        val poster = i.poster.toString()
                        // A single blob source ends the whole scan
                        if (i.sources!!.size == 1 && i.sources!![0].source!!.contains("blob")) {
                            // Returning here also skips the Toast, the cast connection and the
                            // refresh below, and leaves later entries in this list unread,
                            // although rows for earlier entries may already be queued.
                            return
                        }
                        // An entry can list several sources, such as currentSrc, child source
                        // tags, data-src and links. Each source is stored as its own Media row
                        // under the same poster.
                        for (j in i.sources!!) {
                            val videoUrl = j.source!!
                            // blob: URLs are left out; they resolve only inside the document that
                            // created them.
                            if (videoUrl.contains("blob:")) {

                            } else {
                                if (videoUrl.contains(".m3u8")) {
                                    var isDetected = false
                                    // map is used only to walk the list. The lambda results are
                                    // discarded, so the walk amounts to a contains check with
                                    // exact string equality.
                                    detectedUrl.map {
                                        if (it == videoUrl)
                                            isDetected = true
                                    }
                                    if (!isDetected) {
                                        // The URL joins detectedUrl before the insert is queued,
                                        // so a second report of it arriving while the insert is
                                        // still pending is already seen as a duplicate.
                                        detectedUrl.add(videoUrl)
                                        val media = Media(null, "M3U8 - $currentTitle", videoUrl, poster, System.currentTimeMillis())
                                        // The insert runs on AsyncTask's shared executor. The
                                        // media button refresh is posted to the UI thread only
                                        // after the insert call returns, so the button sees the
                                        // new row. When Database.db is null, the safe calls skip
                                        // the insert but the refresh still runs.
                                        AsyncTask.execute {
                                            Database.db?.mediaDao()?.insert(media)
                                            Util.runOnUI {
                                                activity.refreshMediaButton()
                                            }
                                        }
                                    }
                                } else {
                                    // Same duplicate check, record and insert as the m3u8 branch,
                                    // differing only in the "MP4 - " label.
                                    var isDetected = false
                                    detectedUrl.map {
                                        if (it == videoUrl)
                                            isDetected = true
                                    }
                                    if (!isDetected) {
                                        detectedUrl.add(videoUrl)
                                        val media = Media(null, "MP4 - $currentTitle", videoUrl, poster, System.currentTimeMillis())
                                        AsyncTask.execute {
                                            Database.db?.mediaDao()?.insert(media)
                                            Util.runOnUI {
                                                activity.refreshMediaButton()
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playing != null && playing.video != null) {
                // Reached for JSON without "videoList" text whose video field parsed non-null,
                // which in newJS is the play event reporting currentSrc. Whatever the log text
                // says, the URL is stored, with an empty poster and an MP4 label whatever its
                // extension.
                Log.i("skip videoPlaying = ", message)
                var isDetected = false
                detectedUrl.map {
                    if (it == playing.video!!) {
                        isDetected = true
                    }
                }
                if (!isDetected) {
                    detectedUrl.add(playing.video!!)
                    val media = Media(null, "MP4 - $currentTitle", playing.video!!, "", System.currentTimeMillis())
                    AsyncTask.execute {
                        Database.db?.mediaDao()?.insert(media)
                        Util.runOnUI {
                            activity.refreshMediaButton()
                        }
                    }
                }
            } else if (message.contains("http")) {
                var isDetected = false
                detectedUrl.map {
                    if (it == message) {
                        isDetected = true
                    }
                }
                if (!isDetected) {
                    detectedUrl.add(message)
                    val media = Media(null, "MP4 - $currentTitle", message, "", System.currentTimeMillis())
                    AsyncTask.execute {
                        Database.db?.mediaDao()?.insert(media)
                        Util.runOnUI {
                            activity.refreshMediaButton()
                        }
                    }
                }
            } else {
                // Messages with no "http" text and none of the shapes above, such as a log object
                // without a link, end here with no Toast and no refresh.
                return
            }
            // Reached after a branch above when the list is still empty, for example a videoList
            // whose entries each had two blob: sources, since such entries are skipped without the
            // early return.
            if (detectedUrl.size == 0) {
                return
            }
            // detectedUrl[0] is the earliest URL recorded since the page finished, not necessarily
            // the one this message carried.
            Log.i("CONFIRMED url = ", detectedUrl[0])
            // The count covers the whole page, not this message: after three distinct URLs it
            // reads "Found 3 on this page". It is shown again for a repeat report of a URL already
            // stored.
            Toast.makeText(context, "Found ${detectedUrl.size}" + " on this page" + "\n" + "Tap play icon on top to cast via your TV", Toast.LENGTH_LONG).show()
            // Opens a cast connection at the first qualifying report when none is open, using the
            // activity of the view set in onPageStarted. currentView is dereferenced with !!, so
            // it must already be set.
            if (!CastManager.getInstance().isConnected) {
                CastManager.getInstance().openConnection(currentView!!.activity)
            }

            // This refresh runs even when every URL in the message was a duplicate, so the button
            // is updated after each qualifying report.
            Util.runOnUI {
                activity.refreshMediaButton()
            }
        }

    }

    /**
     * Fires at each navigation start. The injection is deferred 200 ms on a Handler bound to the
     * main thread, giving the new document time to exist. processJS then delays jsScript by
     * another 600 ms, so that script runs about 800 ms after the start.
     */
    override fun onPageStarted(view: android.webkit.WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)

        Handler().postDelayed({
            processJS(view!!)
        }, 200)
        // The view must be the app's own WebView subclass; any other class makes this cast throw.
        // The cast also lets the next lines use its progressBar and activity.
        currentView = view as WebView
        view.progressBar?.visibility = View.VISIBLE
        view.activity.findViewById<AutoCompleteTextView>(R.id.address_bar).setText(url!!.replace("https://", "").replace("http://", ""))
        // First point where activity is assigned; every path that stores Media rows relies on it
        // from here on.
        this.activity = view.activity
    }

    /**
     * Runs when the main frame finishes loading. It resets per-page detection, re-injects the
     * scripts into the loaded document, updates the toolbar and address bar, and records history.
     */
    override fun onPageFinished(view: android.webkit.WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Clearing first makes duplicate checks cover only reports that arrive after this point. A
        // URL stored while the page was loading and reported again afterwards yields a second
        // Media row.
        detectedUrl.clear()
        // A fresh JSBridge replaces the previous object under the same name. An object added this
        // way becomes visible to page JavaScript from the next load on, so registering on every
        // finish keeps one in place for the page that follows.
        view!!.addJavascriptInterface(JSBridge(view.context!!), "JSBridge")
        // Runs the same injection a second time, now against the finished DOM. jsScript's id check
        // keeps its external script from being added twice.
        processJS(view)

        // After this standalone cast, Kotlin smart-casts view to the app's WebView for the rest of
        // the method, which is why progressBar and updateButtonbar resolve below.
        view as WebView
        view.progressBar?.visibility = View.GONE
        view.updateButtonbar()
        view.activity.findViewById<AutoCompleteTextView>(R.id.address_bar).setText(url!!.replace("https://", "").replace("http://", ""))
        // view.title becomes the label suffix for media found from now on; a later videoList
        // report that carries a title can still replace it.
        this.currentTitle = view.title
        this.currentURL = view.url
        // A page with an empty title is neither added to history nor saved as the last page.
        if (view.title != "" && (view.url.."http") != null) {
            if (view.url.contains("caster://")) {
                view.activity.findViewById<AutoCompleteTextView>(R.id.address_bar).setText("")
                return
            }
            // The History row gets the title, URL and current time. The insert runs off the main
            // thread and nothing waits for its result.
            val history = History(null, view.title, view.url, System.currentTimeMillis())
            AsyncTask.execute {
                Database.db?.historyDao()?.insert(history)
            }
            // edit stays null while preferences has not been loaded, in which case both calls
            // below do nothing through the safe calls.
            var edit: SharedPreferences.Editor? = null
            preferences?.let { preferences ->
                edit = preferences.edit()
            }

            // lastweb holds the URL of the last titled, non-caster page; apply writes it
            // asynchronously.
            edit?.putString("lastweb", view.url.toString())
            edit?.apply()
        }
    }

    /**
     * Called for every resource the page requests, on a WebView background thread, so blocking
     * network work is allowed here but views must not be touched. The steps run in order: caster
     * pages, ad blocking, media detection, the proxy, then default loading. A step that returns a
     * response skips every step after it.
     */
    override fun shouldInterceptRequest(view: android.webkit.WebView?, request: WebResourceRequest?): WebResourceResponse? {
        // Only the scheme is checked. The when has just an else branch, so every caster host and
        // path gets the same assets/web/index.html, read as text and re-encoded as UTF-8.
        if ("caster" == request?.url?.scheme && null != view) {
            when (request?.url?.host) {
                else -> {
                    // If the asset cannot be opened or read, the exception is dropped and the
                    // request continues through the checks below like any other URL.
                    try {
                        val webViewContainer = view.context.assets.open("web/index.html")
                        val text = webViewContainer.bufferedReader().use { it.readText() }
                        return WebResourceResponse("text/html", "utf-8", ByteArrayInputStream(text.toByteArray()))
                    } catch (e: Exception) {

                    }
                }
            }
        }
        // The first intercepted request loads the default preferences and later calls reuse them.
        // onPageFinished needs this to have happened before it can save lastweb.
        if (null == preferences) {
            preferences = PreferenceManager.getDefaultSharedPreferences(view?.context)
        }
        val uri = request?.url
        // Ad blocking is on unless the adblock preference is false. A matching request gets
        // Adblocker.emptyResponse() at once, so it is never checked as media or sent through the
        // proxy.
        if (preferences!!.getBoolean("adblock", true) && Adblocker.contains(uri)) {
            return Adblocker.emptyResponse()
        }

        /*******INTERCEPT INTERNET VIDEO LINK********/
        if (uri.toString().lowercase().contains("mp4") || uri.toString().lowercase().contains("m3u8")) {
            Log.i("found video load url: ", uri.toString())
            var isDetected = false
            detectedUrl.map {
                if (it == uri.toString())
                    isDetected = true
            }
            if (!isDetected) {
                detectedUrl.add(uri.toString())
                val media = Media(null, "MP4 - $currentTitle", uri.toString(), "", System.currentTimeMillis())
                AsyncTask.execute {
                    Database.db?.mediaDao()?.insert(media)
                    activity.refreshMediaButton()
                    Util.runOnUI {
                        activity.refreshMediaButton()
                    }
                }
            }
        }

        // Proxy
        if (preferences!!.getBoolean("proxy", false)) {
            try {
                val url = URL("$uri")
                // The defaults are localhost and port 8000. proxy_port must be stored as an int,
                // since getInt on another type throws, and the catch below turns that into the
                // error page.
                val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress(preferences!!.getString("proxy_host", "localhost"), preferences!!.getInt("proxy_port", 8000)))
                // setFollowRedirects is a static switch for every HttpURLConnection in the
                // process; instanceFollowRedirects below sets the same behaviour for this
                // connection alone.
                HttpURLConnection.setFollowRedirects(true)
                val connection = url.openConnection(proxy) as HttpURLConnection
                connection.instanceFollowRedirects = true
                // Only the WebView's cookies for this URL and its User-Agent are copied onto the
                // new connection; no other request headers from the page are carried over.
                connection.addRequestProperty("Cookie", CookieManager.getInstance().getCookie(uri.toString()))
                connection.addRequestProperty("User-Agent", view?.settings?.userAgentString)
                // Reading contentType makes the connection connect, so an unreachable proxy or
                // host fails here and goes to the catch. The header value is passed on as it is,
                // and text/plain is used when the header is missing.
                val contentType = connection.contentType ?: "text/plain"
                val contentEncoding = connection.contentEncoding ?: "utf-8"

                // The body goes to the WebView as it came, bytes untouched; the WebView closes it.
                val inputStream = connection.inputStream
                return WebResourceResponse(contentType, contentEncoding, inputStream)
            } catch (e: Exception) {
                // Any failure, such as a refused connection, an unknown host or a port stored with
                // the wrong type, returns a small text page reading Proxy Error for that resource
                // instead of loading it directly.
                return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream("Proxy Error".toByteArray()))
            }
        }
        // The superclass returns null, which lets the WebView load the request itself.
        return super.shouldInterceptRequest(view, request)
    }


    /**
     * Injects the page scripts in two steps. captureMediaJS and newJS run at once, and jsScript
     * follows 600 ms later through a Handler on the calling thread, which is the main thread for
     * both callers. Running everything on each start and each finish gives the scripts both the
     * early document and the loaded one.
     */
    private fun processJS(view: android.webkit.WebView) {
        Handler().postDelayed({
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                view.evaluateJavascript(jsScript, null)
            }else{
                view.loadUrl(jsScript)
            }
        }, 600)
        // evaluateJavascript exists from KitKat on. Older versions go through loadUrl and get only
        // captureMediaJS, so there only bare source strings reach JSBridge and the JSON reports
        // from newJS never arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // In KitKat+ you should use the evaluateJavascript method
            view.evaluateJavascript("javascript:" + captureMediaJS, null)
            view.evaluateJavascript("javascript:" + newJS, null)

        } else {
            // In older versions you should use loadUrl("javascript:<JS>") syntax
            view.loadUrl("javascript:" + captureMediaJS)
        }

    }


}
