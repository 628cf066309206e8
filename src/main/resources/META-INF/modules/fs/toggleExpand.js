// A click on the toggle element shows or hides the details element.
define(["jquery"], function ($) {
    return function (toggleId, detailsId) {
        $("#" + toggleId).on("click", function (event) {
            event.preventDefault();
            $("#" + detailsId).toggle();
        });
    };
});
