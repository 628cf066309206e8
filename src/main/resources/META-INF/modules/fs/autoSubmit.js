// A change of the field submits its form.
define(["jquery"], function ($) {
    return function (fieldId) {
        $("#" + fieldId).on("change", function () {
            $(this.form).submit();
        });
    };
});
