// Makes a field optional while a check box is checked (notWhenChecked true) or cleared
// (notWhenChecked false), and required otherwise.
define(["jquery"], function ($) {
    return function (checkboxId, fieldId, notWhenChecked) {
        var checkbox = $("#" + checkboxId), field = $("#" + fieldId);
        function update() {
            var required = checkbox.prop("checked") !== notWhenChecked;
            field.attr("data-optionality", required ? "required" : "optional");
            field.attr("aria-required", required ? "true" : "false");
        }
        checkbox.on("change", update);
        update();
    };
});
