// setControlTab(msg): asks the user to confirm before the tab or window is closed or left; msg is the question
// (browsers that show their own text ignore it).
function setControlTab(msg) {
    window.onbeforeunload = function (e) {
        e = e || window.event;
        if (e) {
            e.returnValue = msg;
        }
        return msg;
    };
}
