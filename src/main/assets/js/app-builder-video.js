/* Video links of exported pages: the VIDEO links call playVideoFile(id, filename) for a shipped
   file and playOnlineVideo(id, url) for a web video; resetVideo(id) empties the container. */
function playVideoFile(id, filename) {
  var el = document.getElementById(id);
  if (!el) { return; }
  el.innerHTML = '<video controls autoplay><source src="' + filename + '" type="video/mp4"></video>';
}

function playOnlineVideo(id, url) {
  var el = document.getElementById(id);
  if (!el || !url) { return; }
  if (url.indexOf('.m3u8') >= 0) {
    var videoId = 'video-' + Date.now();
    el.innerHTML = "<video id='" + videoId + "' controls></video>";
    var video = document.getElementById(videoId);
    if (window.Hls && Hls.isSupported()) {
      var hls = new Hls();
      hls.loadSource(url);
      hls.attachMedia(video);
      hls.on(Hls.Events.MANIFEST_PARSED, function () { video.play(); });
    } else {
      video.src = url;
      video.addEventListener('canplay', function () { video.play(); });
    }
  } else {
    el.innerHTML = '<iframe src="' + url + '" frameborder="0" referrerpolicy="strict-origin-when-cross-origin" ' +
      'webkitallowfullscreen mozallowfullscreen allowfullscreen allow="autoplay"></iframe>';
  }
}

function resetVideo(id) {
  var el = document.getElementById(id);
  if (el) { el.innerHTML = ''; }
}
