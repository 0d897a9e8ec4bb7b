// The page side of biometric sign-in. The app evaluates this on dashboard pages and calls the
// function it yields with the portal, whether biometrics are available, and whether sign-in is on
// for this server. Messages reach the app through the WmsCredentials web message listener.
(function (portal, available, enabled) {
  var post = function (message) { WmsCredentials.postMessage(JSON.stringify(message)); };
  var element = function (tag, text) { var node = document.createElement(tag); if (text) node.textContent = text; return node; };
  var render = function () {
    var old = document.getElementById("wms-biometric");
    if (old) old.remove();
    if (location.hash !== (portal === "staff" ? "#user/security" : "#client/security")) return;
    var box = element("section");
    box.id = "wms-biometric";
    box.appendChild(element("h3", "Biometric sign-in"));
    if (!available) {
      box.appendChild(element("p", "Biometric sign-in is unavailable on this device."));
    } else if (enabled) {
      var off = box.appendChild(element("button", "Turn off"));
      off.type = "button";
      off.onclick = function () { post({action: "forget"}); };
    } else {
      var username = box.appendChild(element("input")), password = box.appendChild(element("input"));
      username.placeholder = "Username";
      username.autocomplete = "username";
      password.placeholder = "Password";
      password.type = "password";
      var on = box.appendChild(element("button", "Turn on"));
      on.type = "button";
      on.onclick = function () { post({action: "remember", username: username.value, password: password.value}); };
    }
    document.body.appendChild(box);
  };
  // The listeners are added once a page; a later evaluation only changes what they render.
  window.wmsBiometricRender = render;
  if (!window.wmsBiometricListening) {
    window.wmsBiometricListening = true;
    window.addEventListener("hashchange", function () { window.wmsBiometricRender(); });
    document.addEventListener("click", function (event) {
      var link = event.target.closest && event.target.closest("a[href]");
      if (link && /logout/i.test(link.getAttribute("href"))) post({action: "logout"});
    }, true);
  }
  render();
})
