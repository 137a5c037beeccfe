// Keeps Backspace from leaving the application (browser "back") when the focus is not in an editable field.
document.addEventListener('keydown', function (e) {
    if (e.key !== 'Backspace' && e.keyCode !== 8) {
        return;
    }
    var t = e.target;
    var editable = t.isContentEditable || /^(TEXTAREA|SELECT)$/.test(t.tagName)
        || (t.tagName === 'INPUT' && !/^(button|checkbox|radio|submit|reset|file|image)$/i.test(t.type));
    if (!editable || t.readOnly || t.disabled) {
        e.preventDefault();
    }
}, true);
