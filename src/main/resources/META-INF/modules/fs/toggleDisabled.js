// Enables or disables a field by the state of a check box, a radio group or a select.
define(["jquery"], function ($) {
    function selected(name, value) {
        var byId = $("#" + name);
        if (byId.is("select")) {
            return byId.val() === value;
        }
        return $("input[name='" + name + "']:checked").val() === value;
    }
    function watch(name, update) {
        $("#" + name + ", input[name='" + name + "']").on("change", update);
        update();
    }
    return {
        disableWhenChecked: function (checkboxId, fieldId) {
            watch(checkboxId, function () {
                $("#" + fieldId).prop("disabled", $("#" + checkboxId).prop("checked"));
            });
        },
        enableWhenSelected: function (name, value, fieldId) {
            watch(name, function () {
                $("#" + fieldId).prop("disabled", !selected(name, value));
            });
        },
        disableWhenSelected: function (name, value, fieldId) {
            watch(name, function () {
                $("#" + fieldId).prop("disabled", selected(name, value));
            });
        }
    };
});
