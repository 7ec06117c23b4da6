(function () {
    /* Reports the address of each video that starts playing; lines are joined, so no line comments. */
    document.addEventListener('play', function (e) {
        var node = e.target;
        if (!node || !/^video$/i.test(node.tagName)) {
            return;
        }
        var src = node.currentSrc || node.src;
        if (src) {
            JSBridge.showMessageInNative(JSON.stringify({video: src}));
        }
    }, true);
})();
