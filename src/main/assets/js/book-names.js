/* Books of the exported collection, for the book menu (app-builder-menus.js). Each file is the
   book's first chapter page, named like the page links: two-digit book number, book id, chapter. */
var bookNames = [
  { id: "GEN", name: "Genesis", file: "01-GEN-001.html" },
  { id: "JHN", name: "John", file: "02-JHN-001.html" },
  { id: "GLO", name: "Glossary", file: "03-GLO-001.html" }
];
