// Shows the AquaName, Name and IP of the page's query, and carries that query on to the other pages.
var query = location.search.substring(1).split("&");
for (var i = 0; i < query.length; i++) {
    var eq = query[i].indexOf("=");
    var field = eq > 0 ? document.getElementById(query[i].substring(0, eq)) : null;
    if (field) {
        field.textContent = decodeURIComponent(query[i].substring(eq + 1));
    }
}
for (var k = 0; k < document.links.length; k++) {
    document.links[k].href += location.search;
}
