// Client side checks of the web admin's validators: a port is a whole number from 1 to 65535.
define(["t5/core/dom", "t5/core/events"], function (dom, events) {
    dom.onDocument(events.field.validate, "[data-validate-port]", function (event, memo) {
        var value = memo.translated !== undefined ? memo.translated : memo.value;
        if (value === null || value === undefined || String(value) === "") {
            return;
        }
        var port = Number(value);
        if (!/^\d+$/.test(String(value)) || port < 1 || port > 65535) {
            memo.error = this.attr("data-port-message");
            return false;
        }
    });
});
