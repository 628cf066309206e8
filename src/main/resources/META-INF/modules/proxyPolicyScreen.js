// The proxy policy page: the user and password fields are used only when the proxy asks for
// authentication.
define(["jquery"], function ($) {
    var toggle = function () {
        var off = !$("#authenticate").is(":checked");
        $("#user, #password").prop("disabled", off);
    };
    $(toggle);
    $(document).on("change", "#authenticate", toggle);
});
