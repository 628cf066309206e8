// The cache meter's grid: a plain table of the rows the grid's data event answers, first page of 100,
// with a check box per row.
define(["jquery"], function ($) {
    var grids = {};
    function load(clientId) {
        var config = grids[clientId], columns = config.jqxConfiguration.columns;
        $.getJSON(config.jqxSource.url, {pagenum: 0, pagesize: 100}, function (data) {
            var table = $("<table class='list'/>"), head = $("<tr><th></th></tr>").appendTo(table);
            $.each(columns, function (i, c) { if (!c.hidden) { head.append($("<th/>").text(c.text)); } });
            $.each(data[config.jqxSource.root], function (i, row) {
                var tr = $("<tr/>").appendTo(table);
                tr.append($("<td/>").append($("<input type='checkbox'/>").data("row", row)));
                $.each(columns, function (j, c) { if (!c.hidden) { tr.append($("<td/>").text(row[c.dataField])); } });
            });
            $("#" + clientId).empty().append(table);
        });
    }
    return {
        setup: function (configs) {
            // the page loads the rows once it has asked for fresh statistics
            $.each(configs, function (id, config) { grids[id] = config; });
        },
        refresh: load,
        selectedRows: function (clientId) {
            return $("#" + clientId + " input:checked").map(function () { return $(this).data("row"); }).get();
        }
    };
});
