// Tells the app when a content page has finished loading.
window.addEventListener('load', function () { if (window.Android) window.Android.finishedLoad(); });
