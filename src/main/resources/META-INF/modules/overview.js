// The configuration overview: menu groups, their submenus and menus as a tree whose policies load
// on demand; the checked items go to the GDM export or publish page as one JSON selection.
define(["jquery"], function ($) {
    function box(cls, value) {
        return $("<input type='checkbox'/>").addClass(cls).val(value);
    }
    function loadPolicies(li, menu) {
        if (li.data("loaded")) { return; }
        li.data("loaded", true);
        $.getJSON($("#loadPolicies").attr("href"), { SUBMENU: menu }, function (data) {
            var ul = $("<ul/>").appendTo(li);
            $.each(data[menu] || [], function (i, p) {
                $("<li/>").append(box("overviewPolicy", p.ID)).append(" ")
                    .append($("<a/>").attr("href", p.LINK).text(p.NAME)).appendTo(ul);
            });
        });
    }
    function checked(cls) {
        return $("#overviewTree input." + cls + ":checked").map(function () { return this.value; }).get().join(",");
    }
    return function () {
        var tree = $("#overviewTree"), menus = tree.data("menus") || {}, expand = tree.data("expandAll");
        var top = $("<ul/>").appendTo(tree);
        $.each(tree.data("topMenus") || [], function (i, group) {
            var groupLi = $("<li/>").append(box("overviewTop", group.ID)).append(" " + group.NAME).appendTo(top);
            var subs = $("<ul/>").appendTo(groupLi);
            $.each(menus[group.NAME] || [], function (j, sub) {
                var subLi = $("<li/>").append(box("overviewSub", sub.ID)).append(" " + sub.NAME).appendTo(subs);
                var list = $("<ul/>").appendTo(subLi);
                $.each(sub.SUBMENULIST ? sub.SUBMENULIST.split(",") : [], function (k, menu) {
                    var li = $("<li/>").append(box("overviewMenu", menu)).append(" ");
                    $("<a href='#'/>").text(menu).on("click", function (e) { e.preventDefault(); loadPolicies(li, menu); }).appendTo(li);
                    li.appendTo(list);
                    if (expand) { loadPolicies(li, menu); }
                });
            });
        });
        $("#overviewExport, #overviewPublish").on("click", function () {
            var form = $(this).closest("form");
            var selection = { TOPMENU: checked("overviewTop"), MENU: checked("overviewMenu"),
                SUBMENU: checked("overviewSub"), POLICYDATA: checked("overviewPolicy") };
            form.find("input[name=selected]").remove();
            $("<input type='hidden' name='selected'/>").val(JSON.stringify(selection)).appendTo(form);
            form.attr("action", $(this).data("url"));
            form.get(0).submit();
        });
    };
});
