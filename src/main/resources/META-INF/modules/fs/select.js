// Points the edit link beside a select at the page of the chosen object; links maps each
// reference name to its page.
define(["jquery"], function ($) {
    return function (selectId, editLinkId, links) {
        var select = $("#" + selectId), link = $("#" + editLinkId);
        function update() {
            var href = links[select.val()];
            if (href) {
                link.attr("href", href).show();
            } else {
                link.removeAttr("href").hide();
            }
        }
        select.on("change", update);
        update();
    };
});
