// Selects: keeps the chosen values and links to the page of the chosen object.
define(["jquery"], function ($) {
    return {
        setup: function (params) {
            $("#" + params.getClientId).val(params[params.getClientId].selectedValues);
        },
        editLink: function (clientId, editUrl, label) {
            var select = $("#" + clientId);
            $("<a/>").text(label).insertAfter(select).on("click", function () {
                window.location = editUrl + "/" + encodeURIComponent(select.val());
            });
        }
    };
});
