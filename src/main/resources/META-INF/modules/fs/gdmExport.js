// GDM export and publish of a page's policy: when the button is pressed (and, where a value is
// given, that export type is chosen), the form goes to the GDM action with the policy's serialized
// descriptor as the selected item.
define(["jquery"], function ($) {
    function chosen(value) {
        return value === undefined || $("input[name=exportType]:checked").val() === value;
    }
    return {
        submitIfSelected: function (buttonId, formId, url, descriptor, value) {
            $("#" + buttonId).on("click", function (event) {
                if (chosen(value)) {
                    event.preventDefault();
                    var form = document.getElementById(formId);
                    $("<input type='hidden' name='selected'/>").val(decodeURIComponent(descriptor)).appendTo(form);
                    form.action = url;
                    form.submit();
                }
            });
        },
        // After a file download the page stays as it was; reload it so that the form works again.
        refreshIfSelected: function (buttonId, value) {
            $("#" + buttonId).on("click", function () {
                if (chosen(value)) {
                    setTimeout(function () { location.reload(); }, 1000);
                }
            });
        }
    };
});
