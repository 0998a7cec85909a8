// The page side of the app's bridge: HtmlContentFragment calls Bridge.startSetup, setFontSize and scrollToID.
var Bridge = {
    startSetup: function (options) { Bridge.setFontSize(options.fontSize); return false; },
    setFontSize: function (size) { document.body.style.fontSize = size + 'px'; },
    scrollToID: function (id) { var element = document.getElementById(id); if (element) element.scrollIntoView(); }
};
