// The cache meter: each control calls its page event and the grid then reloads.
define(["jquery", "cacheGrid"], function ($, grid) {
    function call(uri, args, gridId) {
        $.get(uri + $.map(args, function (a) { return "/" + encodeURIComponent(a); }).join(""), function () {
            if (gridId) {
                grid.refresh(gridId);
            }
        });
    }
    return {
        setup: function (specs) {
            $.each(specs, function (id, spec) {
                var element = $("#" + id);
                if (!spec.eventUri) {
                    return;
                }
                if (/:buttonrefresh$/i.test(spec.eventUri)) {
                    call(spec.eventUri, [], spec.searchResultsId);
                }
                if (element.is("select")) {
                    var selected = element.val() || [];
                    element.on("change", function () {
                        var now = [].concat(element.val() || []);
                        if (!spec.unselectEventUri) {
                            call(spec.eventUri, now);
                            return;
                        }
                        $.each(now, function (i, v) { if ($.inArray(v, selected) < 0) { call(spec.eventUri, [v]); } });
                        $.each(selected, function (i, v) { if ($.inArray(v, now) < 0) { call(spec.unselectEventUri, [v]); } });
                        selected = now;
                    });
                } else if (element.is("input")) {
                    element.on("change", function () { call(spec.eventUri, [element.val()]); });
                } else {
                    element.on("click", function (e) {
                        e.preventDefault();
                        e.stopImmediatePropagation();
                        if (spec.confirmationMessage && !window.confirm(spec.confirmationMessage)) {
                            return;
                        }
                        var args = [];
                        if (/:buttondelete$/i.test(spec.eventUri)) {
                            var rows = grid.selectedRows(spec.searchResultsId);
                            args = [$.map(rows, function (r) { return r.cachePolicyReferenceName; }).join(","),
                                $.map(rows, function (r) { return r.key; }).join(",")];
                        }
                        call(spec.eventUri, args, spec.searchResultsId);
                    });
                }
            });
        }
    };
});
