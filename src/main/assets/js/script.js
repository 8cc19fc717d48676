/*
 * Shared script of the web UI pages: marks the navigation link of the page on screen.
 */
(function () {
    "use strict";

    var path = window.location.pathname === "/" ? "/Device_information" : window.location.pathname;
    var links = document.querySelectorAll(".nav a");
    for (var i = 0; i < links.length; i++) {
        if (links[i].getAttribute("href") === path) {
            links[i].className = "active";
        }
    }
})();
