/* Audio read-along for exported pages. initAudioTimings(pop, timings) is called by the page with
   a Popcorn wrapper of #audio and the chapter's timings [{label, start, end}] in seconds. While a
   timing plays, the text block whose id is "T" + label gets the "highlighting" class; tapping a
   text block with a timing plays from its start. */
function audioElementsFor(label) {
  var els = [];
  var base = 'T' + label;
  var el = document.getElementById(base);
  if (el) { els.push(el); }
  // Blocks split over several paragraphs carry letter suffixes: T3a, T3b, ...
  for (var i = 97; i <= 122; i++) {
    el = document.getElementById(base + String.fromCharCode(i));
    if (!el) { break; }
    els.push(el);
  }
  return els;
}

function setAudioHighlight(label, on) {
  var els = audioElementsFor(label);
  for (var i = 0; i < els.length; i++) {
    var cls = ' ' + els[i].className + ' ';
    if (on && cls.indexOf(' highlighting ') < 0) {
      els[i].className = (els[i].className + ' highlighting').replace(/^\s+/, '');
    } else if (!on) {
      els[i].className = cls.replace(' highlighting ', ' ').replace(/^\s+|\s+$/g, '');
    }
  }
}

function initAudioTimings(pop, timings) {
  for (var i = 0; i < timings.length; i++) {
    (function (timing) {
      pop.code({
        start: timing.start,
        end: timing.end,
        onStart: function () { setAudioHighlight(timing.label, true); },
        onEnd: function () { setAudioHighlight(timing.label, false); }
      });
      var els = audioElementsFor(timing.label);
      for (var j = 0; j < els.length; j++) {
        els[j].addEventListener('click', function (e) {
          if (e.target.tagName !== 'A') {
            pop.play(timing.start);
          }
        });
      }
    })(timings[i]);
  }
}
