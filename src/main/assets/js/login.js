/*
 * Login form of the web UI. The server sends this file behind a short script that defines
 * rsaPublicKey (the Base64 X.509 public key of the web password) and passwordHeader (the name of
 * the request header the login handler reads). The typed password is encrypted with that key
 * (RSA-OAEP with SHA-1), Base64-encoded and sent in that header in a POST to /authenticate.
 * On success the server answers with a redirect to the device information page; otherwise it
 * sends the login page again, whose #lblError text is shown here.
 */
(function () {
    "use strict";

    function base64ToBytes(text) {
        var binary = window.atob(text);
        var bytes = new Uint8Array(binary.length);
        for (var i = 0; i < binary.length; i++) {
            bytes[i] = binary.charCodeAt(i);
        }
        return bytes;
    }

    function bytesToBase64(buffer) {
        var bytes = new Uint8Array(buffer);
        var binary = "";
        for (var i = 0; i < bytes.length; i++) {
            binary += String.fromCharCode(bytes[i]);
        }
        return window.btoa(binary);
    }

    // Without a public key the server keeps no private key either and compares the text as sent.
    function encryptPassword(password) {
        if (!rsaPublicKey) {
            return Promise.resolve(password);
        }
        return window.crypto.subtle.importKey("spki", base64ToBytes(rsaPublicKey),
                {name: "RSA-OAEP", hash: "SHA-1"}, false, ["encrypt"])
            .then(function (key) {
                return window.crypto.subtle.encrypt({name: "RSA-OAEP"}, key,
                        new TextEncoder().encode(password));
            })
            .then(bytesToBase64);
    }

    function showError(text) {
        document.getElementById("lblError").textContent = text;
    }

    function login(event) {
        event.preventDefault();
        var button = document.getElementById("btnLogin");
        button.disabled = true;
        showError("");
        encryptPassword(document.getElementById("password").value)
            .then(function (cipherText) {
                var headers = {};
                headers[passwordHeader] = cipherText;
                return window.fetch("/authenticate", {
                    method: "POST",
                    headers: headers,
                    credentials: "same-origin"
                });
            })
            .then(function (response) {
                if (response.redirected) {
                    window.location.href = response.url;
                    return;
                }
                return response.text().then(function (html) {
                    var page = new DOMParser().parseFromString(html, "text/html");
                    var error = page.getElementById("lblError");
                    showError(error && error.textContent ? error.textContent : "Login failed");
                });
            })
            .catch(function () {
                showError("Login failed");
            })
            .then(function () {
                button.disabled = false;
            });
    }

    document.getElementById("loginForm").addEventListener("submit", login);
})();
