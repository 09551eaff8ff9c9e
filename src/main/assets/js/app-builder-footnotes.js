/* Footnote, cross-reference and glossary pop-ups for exported pages. The page calls
   initFootnotes(notes) with an object whose keys are element ids ("F-0", "X-2", "G-15") and whose
   values are the notes' HTML. Each element with such an id shows its note in a tooltip when
   tapped; a tap elsewhere closes it. */
function initFootnotes(notes) {
  if (!notes) { return; }
  var hasTooltipster = window.jQuery && jQuery.fn && jQuery.fn.tooltipster;
  for (var id in notes) {
    if (!notes.hasOwnProperty(id)) { continue; }
    var el = document.getElementById(id);
    if (!el) { continue; }
    if (hasTooltipster) {
      jQuery(el).tooltipster({
        content: jQuery('<div class="tooltip-note">' + notes[id] + '</div>'),
        trigger: 'click',
        interactive: true,
        maxWidth: 320,
        theme: 'tooltipster-theme'
      });
    } else {
      (function (target, html) {
        target.addEventListener('click', function (e) {
          e.preventDefault();
          showFootnoteBox(html);
        });
      })(el, notes[id]);
    }
  }
}

function showFootnoteBox(html) {
  var box = document.getElementById('footnote-box');
  if (!box) {
    box = document.createElement('div');
    box.id = 'footnote-box';
    box.className = 'tooltip-note footnote-box';
    box.addEventListener('click', function () { box.style.display = 'none'; });
    document.body.appendChild(box);
  }
  box.innerHTML = html;
  box.style.display = 'block';
}
