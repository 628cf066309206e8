// A button that posts the rows checked in a form to another address, with extra query parameters.
define(["jquery"], function ($) {
    return function (buttonId, formId, url, params) {
        $("#" + buttonId).on("click", function (event) {
            event.preventDefault();
            var form = $("#" + formId);
            form.attr("action", params ? url + "?" + params : url);
            form.get(0).submit();
        });
    };
});
