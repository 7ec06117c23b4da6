/*
 * Adblocker decides which web requests to block by exact host name and carries two page scripts
 * that find video sources and report them to native code. `init` starts a background read of the
 * "hosts.txt" asset into a synchronized set. `contains` checks a URI's host against that set, and
 * `emptyResponse` supplies a blank JavaScript reply for a blocked request. `init` must run first:
 * until the background read has added a host, `contains` answers false for it. Both scripts are
 * plain strings that report through a page object named `JSBridge` and its `showMessageInNative`.
 */
package com.dorroro.adblock

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.webkit.WebResourceResponse

import java.io.ByteArrayInputStream
import java.util.Collections

/**
 * As a Kotlin `object`, this is one instance per process, so the host set and both script strings
 * are shared by every caller. Calling `init` again re-reads the asset, and the set simply ignores
 * lines it already holds.
 */
object Adblocker {
    // Hosts to block, filled from the "hosts.txt" asset
    private var hosts: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())
    /**
     * Page script that gathers video sources and reports them as JSON with `ibMessage` set true
     * through `JSBridge.showMessageInNative`. It starts at once if the document is interactive or
     * complete, and also on DOMContentLoaded. If class syntax evaluates, it rescans whenever a
     * MutationObserver sees video or track elements added; otherwise it rescans on every click. A
     * scan walks the top document and every readable iframe, adds play listeners, and collects
     * sources from player libraries, video, source and link tags, and named meta tags. Unreadable
     * iframes get a tagged postMessage instead, and receivers drop messages whose `from` equals
     * their own href. `ibAddEventListener` removes a handler before adding it, so repeated scans
     * never stack duplicates.
     */
    var newJS = """
//delete console;
var jsAndroid = JSBridge;
var ibConsole = window.console;
//window.console = siteConsole;
var fakeIframeName = 'ibFakeIframe';
/* try {
    var fakeIframe = document.createElement('iframe');
    fakeIframe.style.display = 'none';
    fakeIframe.id=fakeIframeName;``
    document.body.appendChild(i);
    ibConsole = i.contentWindow.console;
} catch (e) {

} */

var metaTitle = null;
var metaImageURL = null;
var metaInfoNotSet = true;
var sentTopTitle = false;
if (ibIsDocumentSomewhatReady(document)) {
    ibAddInitFunctions();
    ibSetMetaInfo();

}
function isES6() {
    try {
        eval('"use strict"; class foo {}');
        return true;
    }
    catch (e) {
        return false;
    }
}



function DomMonitor(document) {
    var _this = this;
    this.monitors = {};
    var observer = new MutationObserver(function (mutations) {
        var newNodes = mutations.map(function (mutation) { return [].slice.call(mutation.addedNodes); }).reduce(function (all, current) { return all.concat(current); }, []).filter(function (e) { return e.tagName; });
        Object.keys(_this.monitors).forEach(function (monitorKey) {
            var monitorNodes = newNodes.filter(function (n) { return n.tagName === monitorKey.toUpperCase(); });
            var subMonitorNodes = newNodes.reduce(function (all, current) { return all.concat([].slice.call(current.getElementsByTagName(monitorKey))); }, []);
            var allNodes = monitorNodes.concat(subMonitorNodes);
            if (allNodes.length > 0) {
                _this.monitors[monitorKey](allNodes);
            }
        });
    });
    observer.observe(document.body, { childList: true, subtree: true, attributes: false, attributeOldValue: false, characterDataOldValue: false });
}



function ibSetMetaInfo() {

    if (metaInfoNotSet) {
        var tags = document.getElementsByTagName('meta');
        for (var i = 0; i < tags.length; i++) {
            metaInfoNotSet = false;
            var name = tags[i].getAttribute('name');
            if (!name) {
                name = tags[i].getAttribute('property');
            }
            var content = tags[i].getAttribute('content');
            if (name != null && content != null) {
                if (name == 'og:title') {
                    metaTitle = content;
                } else if (name == 'og:image' && !metaImageURL) {
                    metaImageURL = content;
                } else if (name == "twitter:title" && metaTitle == null) {
                    metaTitle = content;
                } else if (name == 'twitter:image' && !metaImageURL) {
                    metaImageURL = content;
                } else if (name == 'twitter:image:src' && !metaImageURL) {
                    metaImageURL = content;
                }
            }

        }

        ibSendTopTitle();
    } else {
        ibSendTopTitle();
    }
}
function ibSendTopTitle() {
    if (!sentTopTitle && !ibInIframe()) {
        if (!metaInfoNotSet) {
            sentTopTitle = true;
        }
        if (metaTitle || metaImageURL) {
            var videoInfo = new Object();
            videoInfo.type = "pageInfo";
            videoInfo.title = metaTitle;
            videoInfo.poster = metaImageURL;
            videoInfo.from = self.document.location.href;
            //ibSend(videoInfo);
        }
    }
}
function ibInIframe() {
    try {
        return window.self !== window.top;
    } catch (e) {
        //ibConsole.log(e);
        return true;
    }
}
function ibIsDocumentSomewhatReady(doc) {
    if (doc.readyState === "complete" || doc.readyState === "interactive") {
        return true;
    } else {
        return false;
    }
}

ibAddEventListener(self.document, "DOMContentLoaded", ibAddInitFunctions, false);


function ibAddInitFunctions() {
    ibAddMessagePostHandlers();
    ibAddClickHandlerForAll();
    ibFindAllVideos();
}

function ibAddEventListener(obj, ev, func, when) {
    obj.removeEventListener(ev, func, when);
    obj.addEventListener(ev, func, when);
}

function ibAddClickHandlerForAll() {
    // ibFindAllDocuments();

    ibAddClickHandler(self.document);
}
function ibAddClickHandler(doc) {
    if (isES6()) {


        var domMonitor = new DomMonitor(doc);
        domMonitor.monitors['video'] = function (newVideos) {
            ibFindAllVideos();
        };
        domMonitor.monitors['track'] = function (newTracks) {
            ibFindAllVideos();
        };
    } else {
        ibAddEventListener(doc, "click", ibClicked, true);

    }
}
function ibClicked() {
    ibFindAllVideos();
}
function ibFindAllDocuments() {
    var docs = new Array();
    docs.push(self.document);
    ibFindAllIFrames(document, docs);
    return docs;
}
function ibCanAccessIFrame(iframe) {
    var html = null;
    try {
        // deal with older browsers
        var doc = iframe.contentDocument || iframe.contentWindow.document;
        if (doc != null && doc.body != null) {
            html = doc.body.innerHTML;
        }
    } catch (err) {
        // do nothing
    }

    return (html !== null);
}
function ibFindAllIFrames(d, docs) {
    var ibFrames = d.getElementsByTagName('iframe');
    for (var i = 0; i < ibFrames.length; i++) {
        try {

            var ibFrame = ibFrames[i];
            if (ibFrame.id != fakeIframeName) {
                if (ibCanAccessIFrame(ibFrame)) {
                    var doc = ibFrame.contentDocument;
                    if (ibIsDocumentSomewhatReady(doc)) {
                        ibAddSelf(doc);
                    } else {
                        ibAddIframeLoadEvent(ibFrame);
                    }
                    docs.push(doc);
                    ibFindAllIFrames(doc, docs);
                } else {
                    //    ibConsole.log("Unable to access iframe " + ibFrame.src );


                }
            }

        } catch (e) {
            //must be cross domain
        }
    }
}
function ibAddIframeLoadEvent(iframe) {
    ibAddEventListener(iframe, "load", ibIframeLoaded, false);

}
function ibIframeLoaded() {
    try {
        var doc = this.contentDocument;
        ibAddSelf(doc);

    } catch (e) {
        //must be cross domain
    }
}
var ibScriptIDTag = "ibScript"
function ibAddSelf(doc) {

    if (!doc.getElementById(ibScriptIDTag)) {
        var script = doc.createElement('script');
        //script.src = '/ibjslib/wai2iku6/ibfunctions.js';
        script.src = 'https://scripts.example/ibfunctions.js';
        script.id = ibScriptIDTag;
        script.async = false;

        doc.documentElement.appendChild(script);
        console.log("added self");
    }
}
function ibFindAllVideos() {
    var docs = ibFindAllDocuments();
    var foundVideos = new Array();
    for (var d = 0; d < docs.length; d++) {
        try {
            var videos = docs[d].getElementsByTagName('video');
            for (var i = 0; i < videos.length; i++) {
                var video = videos[i];
                foundVideos.push(video);
                ibAddEventListener(video, "play", ibVideoPlaying, true);
            }

        } catch (e) {
            // ibLog("Error searching videos " + e);
        }
    }
    ibSendListOfVideos(foundVideos);
    var findVideos = new Object();
    findVideos.type = "findVideos";
    ibPostMessageToIFrame(findVideos);
    try{
        var video = document.getElementsByTagName('video');
        if (video != null && video.length > 0){
            var dataset = video[0].dataset;
            if (dataset != null){
                
                var payload = dataset.payload;
                if (payload != null){
                    var unpack = jsonpack["unpack"](atob(payload))
                    if (unpack != null){
                        var videoInfo = new Object();
                        videoInfo.type = "m3u8Segments";
                        videoInfo.from = self.document.location.href;
                        videoInfo.segments = unpack;
                        ibSend(videoInfo);
                    }
                }
            }
        }
    }catch(e){
    }


}
function ibPauseAllVideos() {
    var videos = self.document.getElementsByTagName('video');
    for (var i = 0; i < videos.length; i++) {
        var video = videos[i];
        video.pause();
    }
    var pause = new Object();
    pause.type = "pause";
    ibPostMessageToIFrame(pause);
}
function ibSkipAds() {
    var videos = self.document.getElementsByTagName('video');
    for (var i = 0; i < videos.length; i++) {
        var video = videos[i];
        //video.pause();
        if (video.currentTime < video.duration - 0.1) {
            video.currentTime = video.duration - 0.1;
            video.play();
        }
    }
    var pause = new Object();
    pause.type = "pause";
    ibPostMessageToIFrame(pause);
}
function ibVideoPlaying() {
    var ev = new Object();
    ev.type = "videoPlaying";
    ev.video = this.currentSrc;
    ev.from = self.document.location.href;
    ev.currentTime = this.currentTime;
    ev.duration = this.duration;
    if (this.poster) {
        ev.poster = this.poster;
    }
    addTextTracks(this, ev);
    ibSetMetaInfo();

    if (metaTitle) {
        ev.title = metaTitle;
    }
    if (!ev.poster && metaImageURL) {

        ev.poster = metaImageURL;
    }
    try {
        if (this.classList && this.classList.contains('fp-engine')) {

            var flowplayer = getFlowPlayer();

            if (flowplayer && flowplayer.video) {
                if (!ev.textTracks) {
                    ev.textTracks = new Array();
                }

                if (flowplayer.video.subtitles) {
                    for (i = 0; i < flowplayer.video.subtitles.length; i++) {
                        ev.textTracks.push(flowplayer.video.subtitles[i].src)

                    }
                }

            }


        }
    } catch (e) {
        ibLog(e);
    }
    ibSend(ev);


}
function addTextTracks(video, v) {
    try {
        var tracks = video.getElementsByTagName('track');
        var videoTracks = new Array();
        v.textTracks = videoTracks;
        if (tracks.length > 0) {
            for (var t = 0; t < tracks.length; t++) {
                var trackSrc = tracks[t].src;
                videoTracks[t] = trackSrc;
            }
        }
    } catch (e) {
        //  ibLog(video.outerHTML+" : "+e);
    }
}
function ibSendListOfVideos(videos) {
    var listHolder = new Object();
    listHolder.type = "videoList";
    listHolder.from = self.document.location.href;

    var videoList = new Array();
    listHolder.videoList = videoList;
    ibSetMetaInfo();
    if (metaTitle) {
        listHolder.title = metaTitle;
    }
    //might make more sense to run this on all documents
    if (typeof jwplayer == 'function') {
        try {
            var playlists = jwplayer().getPlaylist();
            for (var p = 0; p < playlists.length; p++) {
                var playlist = playlists[p];
                var jSources = playlist.sources;
                for (var i = 0; i < jSources.length; i++) {
                    var jSource = jSources[i];
                    var v = new Object();

                    if (playlist.tracks && playlist.tracks.length > 0) {
                        var videoTracks = new Array();
                        v.textTracks = videoTracks;
                        for (var t = 0; t < playlist.tracks.length; t++) {

                            var trackSrc = playlist.tracks[t].file;
                            videoTracks[t] = trackSrc;

                        }
                    }
                    if (metaImageURL) {
                        v.poster = metaImageURL;
                    }
                    var sources = new Array();
                    videoList.push(v);
                    v.sources = sources;

                    var current = new Object();

                    current.source = jSource.file;
                    current.label = jSource.label;
                    current.videoType = jSource.type;
                    current.jwplayer = true;
                    if (jSource.tracks && jSource.tracks.length > 0) {
                        var videoTracks = new Array();
                        v.textTracks = videoTracks;
                        var trackCount = 0;
                        for (var t = 0; t < jSource.tracks.length; t++) {

                            var trackSrc = jSource.tracks[t].file;
                            var kind = jSource.tracks[t].kind;
                            if (kind == "thumbnails") {

                            } else {
                                videoTracks[trackCount++] = trackSrc;
                            }

                        }
                    }
                    sources.push(current);

                }
            }
        } catch (jwe) {
            //  ibLog("Error with jw player "+jwe);
        }
    }
    var phVideoElement = document.querySelector('div #videoShow[data-default]');
    try {
        if (phVideoElement) {
            ibAddVideoToList(videoList, phVideoElement.getAttribute('data-default'), null);
        }
    } catch (e) {
        ibLog(e);
    }
    try {
        var flowplayer = getFlowPlayer();

        if (flowplayer && flowplayer.video) {
            var videoSrc = flowplayer.video.src;
            var videoTracks = new Array();
            if (flowplayer.video.subtitles) {
                for (i = 0; i < flowplayer.video.subtitles.length; i++) {
                    videoTracks[i] = flowplayer.video.subtitles[i].src;
                }
            }
            ibAddVideoToList(videoList, videoSrc, videoTracks);
        }

    } catch (e) {
        ibLog(e);
    }

    try {

        if (typeof Clappr !== 'undefined') {
            if (Clappr.PlayerInfo._players) {
                var players = Clappr.PlayerInfo._players;
                for (var playerKey in players) {
                    var player = players[playerKey];
                    var url = player.options.source;
                    var mime = player.options.mimeType;
                    ibAddVideoToList(videoList, url, null, mime);
                }


            }
        }

    } catch (e) {
        ibLog(e);
    }
    try {
        if (document.location.host.toLowerCase().endsWith('facebook.com')) {

            var stores = document.querySelectorAll('[data-store]');
            for (i = 0; i < stores.length; i++) {
                var store = stores[i];
                var dataset = store.dataset;
                if (dataset) {
                    var json = JSON.parse(dataset.store);
                    if (json.videoID && json.src) {
                        var videoURL = json.src;

                        var video = new Object();
                        if (metaImageURL) {
                            video.poster = metaImageURL;
                        }
                        var sources = new Array();
                        videoList.push(video);
                        video.sources = sources;

                        var current = new Object();

                        current.source = json.src;
                        current.jwplayer = false;
                        sources.push(current);
                    }
                }
            }

        }
    } catch (e) {
        ibLog(e);
    }
    for (var i = 0; i < videos.length; i++) {
        try {
            var video = videos[i];
            var v = new Object();
            addTextTracks(video, v);
            if (video.poster) {
                v.poster = video.poster;
            }
            var sources = new Array();

            v.sources = sources;
            if (video.currentSrc) {
                var current = new Object();
                current.source = video.currentSrc;
                current.currentTime = video.currentTime;
                current.duration = video.duration;
                sources.push(current);
            }
            var src = video.getElementsByTagName('source');
            if (src.length > 0) {
                for (var j = 0; j < src.length; j++) {
                    var current = new Object();
                    current.source = src[j].src;
                    current.currentTime = src[j].currentTime;
                    current.duration = src[j].duration;
                    sources.push(current);
                }
            }
            var dataSrc = video.getAttribute('data-src');
            if (dataSrc){
                 var current = new Object();
                 current.source = dataSrc;
                 sources.push(current);
            }
            var hrefs = video.getElementsByTagName('a');
            if (hrefs.length > 0) {
                for (var j = 0; j < hrefs.length; j++) {
                    var current = new Object();
                    current.source = hrefs[j].href;
                    if ('https://videojs.com/html5-video-support/' != current.source) {
                        sources.push(current);
                    }
                }

            }
            if (v.sources.length > 0) {
                videoList.push(v);
            }

            if (!v.poster && metaImageURL) {
                v.poster = metaImageURL;
            }

        } catch (e) {
            // ibLog(video.outerHTML + " : " + e);
        }

    }
    //rai
    var metaMP4Videos = self.document.getElementsByName('videourl_mp4');
    ibAddMetaVideosToList(metaMP4Videos, videoList);
    var metaH264Videos = self.document.getElementsByName('videourl_h264');
    ibAddMetaVideosToList(metaH264Videos, videoList);
    //from some page that converts this variable to a blob
    try {
        if (typeof urlVideo !== 'undefined') {
            //ibAddVideoToList(videoList, urlVideo, null);
            
            console.log('test blob get: ' + urlVideo);
             var xhr = new XMLHttpRequest();
                xhr.open('GET', urlVideo, true);
                xhr.setRequestHeader('Content-type','application/json');
                xhr.setRequestHeader('Access-Control-Allow-Origin','*/*');
                xhr.responseType = 'blob';
                xhr.onload = function(e) {
                    if (this.status == 200) {
                        var blobPdf = this.response;
                        var reader = new FileReader();
                        reader.readAsDataURL(blobPdf);
                        reader.onloadend = function() {
                            base64data = reader.result;
                            //Android.getBase64FromBlobData(base64data);
                            ibAddVideoToList(videoList, base64data, null);
                            console.log('test blob base64data: ' + base64data);
                        }
                    }
                };
                xhr.send();
        }

    } catch (e) {
        ibLog(e);
    }
    if (listHolder.videoList.length > 0) {
        ibSend(listHolder);
    }
}
function ibAddVideoToList(videoList, source, videoTracks, mimeType = null) {
    var v = new Object();
    if (metaImageURL) {
        v.poster = metaImageURL;
    }
    var sources = new Array();
    videoList.push(v);
    v.sources = sources;
    var current = new Object();
    current.source = source;
    current.jwplayer = false;
    current.mimeType = mimeType;
    v.textTracks = videoTracks;
    sources.push(current);
}
function getFlowPlayer() {
    if (window.flowplayer && typeof window.flowplayer === 'function') {
        return window.flowplayer();
    }
}

function ibAddMetaVideosToList(metaMP4Videos, videoList) {
    for (var i = 0; i < metaMP4Videos.length; i++) {
        var mp4 = metaMP4Videos[i];

        var v = new Object();
        if (metaImageURL) {
            v.poster = metaImageURL;
        }
        var sources = new Array();
        videoList.push(v);
        v.sources = sources;
        if (mp4.content) {
            var current = new Object();
            current.source = mp4.content;
            sources.push(current);
        }

    }
}

function ibStringify(obj) {
    if (!JSON.stringify) {
        var ibFunctionsScript = document.createElement('script');
        ibFunctionsScript.type = 'text/javascript';
        //ibFunctionsScript.src = 'http://ibjslib/json2.js';
        ibFunctionsScript.src = 'https://scripts.example/ibfunctions.js';
        ibFunctionsScript.async = false;
        self.document.documentElement.appendChild(ibFunctionsScript);
    }
    return JSON.stringify(obj);

};

function ibAddMessagePostHandlers() {
    ibAddEventListener(window, "message", ibMessageReceived, true);
}
var ibMessageToIFrameTAG = "ibMessageToIFrame";
var ibMessageToParentTAG = "ibMessageToParent";
function ibMessageReceived(e, undefined) {
    try {

        var message = e.data;

        var fromIFrame = message.indexOf(ibMessageToParentTAG) >= 0;
        var fromParent = message.indexOf(ibMessageToIFrameTAG) >= 0;
        if (fromIFrame || fromParent) {
            if (fromParent) {
                message = message.substring(ibMessageToIFrameTAG.length);

            } else {
                message = message.substring(ibMessageToParentTAG.length);
            }

            var json = JSON.parse(message);
            if (self.document.location.href == json.from) {
                ibLog("got message from same doc, ignoring ");
                return;
            }
            var t = json.type;
            if (fromParent) {
                switch (t) {
                    case "findVideos":
                        // ibFindAllDocuments();
                        ibFindAllVideos();

                        break;
                    case "pause":

                        ibPauseAllVideos();

                        break;
                    default:
                    // ibLog("Unexpected messsage from parent to iframe " + message);
                }

            } else {
                try {

                    switch (t) {


                        default:
                        // ibLog("Unexpected messsage from iframe to parent " + message);
                    }
                } catch (ex) {

                }
            }
        }
    } catch (ge) {

    }
}


function ibPostMessageToIFrame(message) {
    message.from = self.document.location.href;
    try {
        var ibFrames = self.document.getElementsByTagName('iframe');

        for (var i = 0; i < ibFrames.length; i++) {
            try {
                if (ibFrames[i] != self) {

                    if (!ibCanAccessIFrame(ibFrames[i])) {
                        //  ibConsole.log("Got iframe " + ibFrames[i].src +" from " + self.location);
                        ibFrames[i].contentWindow.postMessage(ibMessageToIFrameTAG + ibStringify(message), '*');
                    }


                }
            } catch (e) {
                // ibLog("Exception sending message to iframe " + e + " from " + ibFrames[i]);

            }
        }


    } catch (e) {
        //  ibLog("Exception sending message to iframes " + e);
    }

}
function ibLog(log) {
    var jsonLog = new Object();
    jsonLog.message = log;
    jsonLog.type = "log";
    ibSend(jsonLog);

}
function ibSend(obj) {
    obj.ibMessage = true;
    var message = ibStringify(obj);

    ibConsole.log(message);
    console.log(message);
    JSBridge.showMessageInNative(message);
}
function ibPostMessageToParent(message) {
    window.parent.postMessage(ibMessageToParentTAG + ibStringify(message), '*');
    
}

(function () {
    if (self == top) {
        var send = new Object();
        send.type = 'functionsLoaded';


        try {
            //ibSend(send);
        } catch (ex) {
        }

    }
    var iframes = self.document.getElementsByClassName('ibWorkaroundIframe');
    if (iframes.length > 0) {
        for (i = 0; i < iframes.length; i++) {
            var iframe = iframes[i];
            iframe.parentNode.removeChild(iframe);

        }
    }


})();
"""
    /**
     * Page script that reports a media URL when playback starts. One observer covers the whole
     * document, watching child-list changes and `src` attribute changes. Each audio or video node
     * is tagged with the `ohajiki-video` attribute so it is wired only once; it is set to play
     * inline and given a play listener. The listener uses copies of `addEventListener` and
     * `removeEventListener` saved before any page script runs. The URL is the node's `src`, else
     * its first mp4 `source`, else its first `source`. URLs matching blank.mp4 are ignored. URLs
     * marked `pltype=adhost` are seeked past their end every 100 ms, at most 200 times, so about
     * 20 seconds. Any other URL pauses the node and is sent. An `object` with a `src` param or an
     * `embed` is swapped for a real audio or video element. A viewport meta tag that turns off
     * zoom is appended last.
     */
    var captureMediaJS = "// Keep default behaviors\n" +
            "const PreservedWebkit = window.webkit;\n" +
            "Element.prototype.preservedAddEventListener = Element.prototype.addEventListener;\n" +
            "Element.prototype.preservedRemoveEventListener = Element.prototype.removeEventListener;\n" +
            "\n" +
            "(function(document){\n" +
            "var jsAndroid =JSBridge\n" +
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
            "    if (/^.+\\/blank.mp4.*\$/i.test(src)) {\n" +
            "      // might be a decoy\n" +
            " console.log('skip video' + (/^.+\\/blank.mp4.*\$/i.test(src)));\n" +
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
            "    jsAndroid.showMessageInNative(src);\n" +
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
     * Returns at once and fills the host set on a background thread, so calls to `contains` made
     * before loading ends only see the hosts added so far. Loading errors, such as a missing
     * asset, surface on that worker thread and not to the caller.
     */
    fun init(context: Context) {
        // `AsyncTask.execute` runs the block on AsyncTask's shared serial executor, keeping the
        // asset read off the calling thread. The synchronized set is what lets `contains` run
        // safely on another thread while this loop is still adding entries.
        AsyncTask.execute {
            // `readLines` pulls the whole asset into memory at once. Each line is stored exactly
            // as read, with no trimming, lowercasing or skipping of blank or comment lines. A
            // match therefore needs the file line to equal the request host character for
            // character.
            for (s in context.assets.open("hosts.txt").bufferedReader().readLines()) {
                // Duplicate lines, whether within the file or from a repeated `init`, are dropped
                // by the set, so the number of entries equals the number of distinct lines.
                hosts.add(s)
            }
        }
    }

    /**
     * True only when the URI's host is stored verbatim in the set. There is no walk up through
     * parent domains: if "b.c" is listed, a request to host "a.b.c" returns false. The comparison
     * is case-sensitive because `String` equality is used.
     */
    fun contains(uri: Uri?): Boolean {
        // A null URI and a URI without a host both turn into a lookup of an empty string. That
        // lookup is true only if the asset contained a blank line.
        return hosts.contains(uri?.host ?: "")
    }

    /**
     * Reply handed back in place of a blocked request: an empty script, typed as UTF-8 JavaScript.
     */
    fun emptyResponse(): WebResourceResponse {
        // A new stream of zero bytes is built on each call, so every blocked request gets its own
        // unread body. A stream is consumed once, so sharing one instance would not work.
        return WebResourceResponse("application/javascript", "utf-8", ByteArrayInputStream(ByteArray(0)))
    }
}
