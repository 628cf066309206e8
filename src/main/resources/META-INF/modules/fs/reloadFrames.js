// Loading this module reloads the web admin's frames, so the top bar and the menu show the
// change (for example a new licence).
define([], function () {
    window.top.location.reload();
});
