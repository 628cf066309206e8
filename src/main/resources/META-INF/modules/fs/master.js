// A master check box that checks or clears every check box of the given name.
define(["jquery"], function ($) {
    return function (masterId, name) {
        $("#" + masterId).on("change", function () {
            $("input[type=checkbox][name='" + name + "']").prop("checked", this.checked);
        });
    };
});
