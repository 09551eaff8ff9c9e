/* Book and chapter menus for exported pages (the #book-menu and #chapter-menu divs that the
   page's navigation bar toggles). toggleBookMenu() lists the books of book-names.js;
   toggleChapterMenu(chapters, hasIntro, baseRef) lists the chapters, linking each to
   baseRef + three-digit chapter + ".html" ("000" for the introduction). */
function padChapter(n) {
  var s = '' + n;
  while (s.length < 3) { s = '0' + s; }
  return s;
}

function hideMenu(id) {
  var el = document.getElementById(id);
  if (el) { el.style.display = 'none'; }
}

function showMenu(id, html) {
  var el = document.getElementById(id);
  if (!el) { return; }
  if (el.style.display === 'block') {
    el.style.display = 'none';
    return;
  }
  el.innerHTML = html;
  el.style.display = 'block';
}

function toggleBookMenu() {
  hideMenu('chapter-menu');
  var books = window.bookNames || [];
  var html = '<ul class="menu">';
  for (var i = 0; i < books.length; i++) {
    html += '<li><a href="' + books[i].file + '">' + books[i].name + '</a></li>';
  }
  html += '</ul>';
  showMenu('book-menu', html);
}

function toggleChapterMenu(chapters, hasIntro, baseRef) {
  hideMenu('book-menu');
  var html = '<ul class="menu chapters">';
  if (hasIntro) {
    html += '<li><a href="' + baseRef + padChapter(0) + '.html">i</a></li>';
  }
  for (var i = 0; i < chapters.length; i++) {
    html += '<li><a href="' + baseRef + padChapter(chapters[i]) + '.html">' + chapters[i] + '</a></li>';
  }
  html += '</ul>';
  showMenu('chapter-menu', html);
}
