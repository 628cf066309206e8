// The replacement text applies only while the action whose value is given is chosen.
define(["jquery"], function ($) {
    return function (replaceAction) {
        var update = function () {
            var chosen = $("input[name='action']:checked").val();
            $("#replaceContent").prop("disabled", chosen !== replaceAction);
        };
        $("input[name='action']").on("change", update);
        update();
    };
});
