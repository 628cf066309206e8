// The cache meter's chart: polls the chart data event and shows the latest figures.
define(["jquery"], function ($) {
    return {
        setup: function (configs) {
            $.each(configs, function (id, config) { start(config); });
        }
    };
    function start(config) {
        function poll() {
            $.getJSON(config.dataUri, function (d) {
                $("#" + config.clientId).text(new Date(d.time).toLocaleTimeString() + ": " + d.hits + " / " + d.misses
                    + " / " + Math.round(d.hitRate * 100) + "% / " + d.purges);
            });
        }
        poll();
        setInterval(poll, config.frequencySecs * 1000);
    }
});
